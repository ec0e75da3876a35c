package io.alrelin.core.service.password

import at.favre.lib.crypto.bcrypt.BCrypt
import io.alrelin.libs.primitives.prelude.types.NonEmptyString

/**
 * A password as the user typed it.
 */
final case class UnsecurePassword private (value: String) {
  override def toString: String = "UnsecurePassword(********)"
}

object UnsecurePassword {
  def from(password: NonEmptyString): UnsecurePassword = UnsecurePassword(password)
}

/**
 * A bcrypt hash as stored in the users table.
 */
final case class HashedPassword(value: String)

class PasswordHashingService {
  def matches(plaintextPassword: UnsecurePassword, hashedPassword: HashedPassword): Boolean =
    BCrypt.verifyer().verify(plaintextPassword.value.toCharArray, hashedPassword.value.toCharArray).verified
}
