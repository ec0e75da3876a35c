/*
 * Keeps refresh tokens in a repository: set stores the user as JSON with an absolute expiry
 * instant taken from the clock, get decodes it back, and remove deletes by token content.
 */
package io.alrelin.authenticator

import io.circe.syntax.EncoderOps
import io.alrelin.admin.repository.RefreshTokenRepository
import zio.{ Clock, Task, ZIO }

/** An implementation backed by a Database Repository
  */
class DbRefreshTokenStore(repository: RefreshTokenRepository, expirationInSeconds: Long) extends RefreshTokenStore {
  override def get(refreshToken: RefreshToken): Task[Option[User]] =
    for {
      instant <- Clock.instant
      // The lookup passes the current instant to the repository, and a stored value that fails to
      // decode as User fails the task instead of giving None.
      result <- repository
        .get(refreshToken.content, instant)
        .flatMap(opt => ZIO.foreach(opt)(json => ZIO.fromEither(json.as[User])))
    } yield result

  override def set(refreshToken: RefreshToken, user: User): Task[Unit] =
    for {
      now <- Clock.instant
      // Expiry is fixed at write time: with 3600 seconds, a write at 10:00:00 stores 11:00:00.
      _   <- repository.set(refreshToken.content, user.asJson, now.plusSeconds(expirationInSeconds))
    } yield ()

  override def remove(refreshToken: RefreshToken): Task[Unit] = repository.remove(refreshToken.content)
}
