/*
 * Keeps serialized session values in session_values, one row per session id and key, and reads the
 * bytes back as they were stored. Writes go through the shared upsert, so writing a key that
 * already exists overwrites its value.
 */
package io.alrelin.admin.repository

import zio.Task

/**
 * The values of the pac4j sessions, one serialized value per session and key.
 */
class SessionValueRepository(db: Database) {

  private val upsert =
    """INSERT INTO session_values (session_id, key, value) VALUES (?, ?, ?)
      |ON CONFLICT (session_id, key) DO UPDATE SET value = EXCLUDED.value""".stripMargin

  def getValue(session: String, key: String): Task[Option[Array[Byte]]] =
    db.query("SELECT value FROM session_values WHERE session_id = ? AND key = ?", session, key)(_.getBytes("value"))
      .map(_.headOption)

  def get(session: String): Task[Map[String, Array[Byte]]] =
    db.query("SELECT key, value FROM session_values WHERE session_id = ?", session)(row => row.getString("key") -> row.getBytes("value"))
      .map(_.toMap)

  /**
   * Replaces all the values of the session.
   */
  def update(session: String, values: Map[String, Array[Byte]]): Task[Unit] =
    // The delete and every insert share one transaction, so a failing insert rolls the delete back
    // too. An empty map leaves the session with no rows.
    db.transaction { connection =>
      Database.update(connection, "DELETE FROM session_values WHERE session_id = ?", session)
      values.foreach((key, value) => Database.update(connection, upsert, session, key, value))
    }

  def updateValue(session: String, key: String, value: Array[Byte]): Task[Int] = db.update(upsert, session, key, value)

  def deleteSession(session: String): Task[Boolean] =
    // True only when at least one row was deleted, so a session with no stored values gives false.
    db.update("DELETE FROM session_values WHERE session_id = ?", session).map(_ > 0)
}
