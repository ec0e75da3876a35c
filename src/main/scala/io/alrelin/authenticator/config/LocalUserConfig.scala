/*
 * Holds locally defined users, each with an email, a password string and a set of group names.
 */
package io.alrelin.authenticator.config

import io.alrelin.authenticator.config.LocalUserConfig.LocalUser
import io.alrelin.core.domain.values.Email

final case class LocalUserConfig(users: List[LocalUser])

object LocalUserConfig {
  final case class LocalUser(email: Email, password: String, groups: Set[String])
}
