package io.alrelin.admin.domain

import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.HashedPassword

import java.sql.ResultSet
import java.util.UUID

/**
 * A row of the users table; password is None for users who log in through LDAP or OIDC.
 */
final case class User(id: UUID, email: Email, password: Option[HashedPassword])

object User {
  val columns: String = "id, email, password"

  def fromRow(row: ResultSet): User =
    User(row.getObject("id", classOf[UUID]), Email(row.getString("email")), Option(row.getString("password")).map(HashedPassword(_)))
}
