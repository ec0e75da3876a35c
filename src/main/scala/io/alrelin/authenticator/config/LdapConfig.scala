package io.alrelin.authenticator.config

import io.alrelin.authenticator.config.LdapConfig.{LdapContext, LdapGroups, LdapSearch}
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}

final case class LdapConfig(context: LdapContext, search: LdapSearch, groups: LdapGroups)

object LdapConfig {

  /**
   * The directory and the manager account that binds to it.
   */
  final case class LdapContext(server: String, managerDn: String, managerPassword: String, properties: Map[String, String])

  /**
   * searchFilter names the user as {0} or {user}.
   */
  final case class LdapSearch(searchBase: String, searchSubTree: Boolean, searchFilter: String, searchAttributes: List[String])

  /**
   * filter names the user as {0}: the value of the user's filterAttribute, else the user's DN.
   */
  final case class LdapGroups(enabled: Boolean, base: String, subtree: Boolean, filter: String, filterAttribute: String, attribute: String)

  implicit val ldapContextCodec: Codec[LdapContext] = ConfiguredCodec.derived[LdapContext](using Configuration.default)
  implicit val ldapSearchCodec: Codec[LdapSearch]   = ConfiguredCodec.derived[LdapSearch](using Configuration.default)
  implicit val ldapGroupsCodec: Codec[LdapGroups]   = ConfiguredCodec.derived[LdapGroups](using Configuration.default)
  implicit val ldapConfigCodec: Codec[LdapConfig]   = ConfiguredCodec.derived[LdapConfig](using Configuration.default)
}
