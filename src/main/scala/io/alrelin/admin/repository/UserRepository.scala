package io.alrelin.admin.repository

import io.alrelin.admin.domain.User
import io.alrelin.core.domain.values.Email
import zio.UIO

class UserRepository(db: Database) {

  /**
   * A database fault dies: callers only tell a known user from an unknown one.
   */
  def findByEmail(email: Email): UIO[Option[User]] =
    db.query(s"SELECT ${User.columns} FROM users WHERE email = ?", Email.unwrap(email))(User.fromRow).map(_.headOption).orDie
}
