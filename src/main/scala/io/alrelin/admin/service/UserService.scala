/*
 * Looks up, creates and stamps users. Lookups go through UserRepository; the insert and the
 * last-login update run directly on the Database.
 */
package io.alrelin.admin.service

import io.alrelin.admin.domain.User
import io.alrelin.admin.repository.{Database, UserRepository}
import io.alrelin.core.domain.values.Email
import zio.{IO, UIO, ZIO}

import java.time.Instant
import java.util.UUID

class UserService(db: Database, users: UserRepository) {

  def findUserByEmail(email: Email): IO[AdminServiceError, User] =
    // None becomes this failure. A database fault already dies inside findByEmail, so it never
    // reaches AdminServiceError.
    users.findByEmail(email).someOrFail(AdminServiceError(s"User $email not found"))

  /**
   * Stores a user with no password, who logs in through LDAP or OIDC.
   */
  def createUser(
      email: Email,
      givenName: Option[String],
      familyName: Option[String],
      name: Option[String],
      nickname: Option[String],
      picture: Option[String],
      locale: Option[String],
      phoneNumber: Option[String],
      superAdmin: Boolean
  ): IO[AdminServiceError, User] =
    // RETURNING gives back the new row in User.columns, so User.fromRow can read it and head takes
    // the one inserted row. Each absent Option is bound as null. A rejected insert fails with an
    // AdminServiceError that carries the database's message.
    AdminServiceError.from(
      db.query(
        s"""INSERT INTO users (email, given_name, family_name, name, nickname, picture, locale, phone_number, super_admin)
           |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING ${User.columns}""".stripMargin,
        Email.unwrap(email),
        givenName.orNull,
        familyName.orNull,
        name.orNull,
        nickname.orNull,
        picture.orNull,
        locale.orNull,
        phoneNumber.orNull,
        superAdmin
      )(User.fromRow).map(_.head)
    )

  /**
   * Failures are logged and dropped, so callers never see one. An unknown id updates no row and
   * also succeeds.
   */
  def updateUserLastLoginDate(id: UUID, date: Instant): UIO[Unit] =
    db.update("UPDATE users SET last_login_date = ? WHERE id = ?", date, id)
      .unit
      .catchAll(e => ZIO.logErrorCause(s"Cannot store the last login date of user $id", zio.Cause.fail(e)))
}
