/*
 * Keeps refresh-token data as JSONB rows keyed by token, each with an expiry. get leaves out
 * expired rows in SQL and parses the stored text with circe. set inserts the row or overwrites it,
 * and remove deletes it.
 */
package io.alrelin.admin.repository

import io.circe.Json
import io.circe.parser.parse
import zio.{Task, ZIO}

import java.time.Instant

class RefreshTokenRepository(db: Database) {

  /**
   * The stored JSON, only while the token has not expired at `now`.
   */
  def get(token: String, now: Instant): Task[Option[Json]] =
    // A stored value that does not parse fails the Task; it is not treated as an absent token.
    db.query("SELECT data FROM refresh_tokens WHERE token = ? AND expires_at > ?", token, now)(_.getString("data"))
      .flatMap(rows => ZIO.foreach(rows.headOption)(data => ZIO.fromEither(parse(data))))

  def set(token: String, data: Json, expiresAt: Instant): Task[Unit] =
    db.update(
      """INSERT INTO refresh_tokens (token, data, expires_at) VALUES (?, ?::jsonb, ?)
        |ON CONFLICT (token) DO UPDATE SET data = EXCLUDED.data, expires_at = EXCLUDED.expires_at""".stripMargin,
      token,
      data.noSpaces,
      expiresAt
    ).unit

  def remove(token: String): Task[Unit] = db.update("DELETE FROM refresh_tokens WHERE token = ?", token).unit
}
