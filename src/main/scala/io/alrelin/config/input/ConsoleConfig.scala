/*
 * Defines the shape of the service's HOCON config and loads it. zio-config derivation maps each
 * case class field to a key of the same name. Fields that have defaults may be left out of the
 * file, and Option fields may be absent. load builds a provider from the file and decodes a
 * ConsoleConfig from it.
 */
package io.alrelin.config.input

import io.alrelin.config.input.ConsoleConfig.*
import zio.config.magnolia.deriveConfig
import zio.config.typesafe.TypesafeConfigProvider
import zio.{Config, IO, ZIO}

import java.net.URI
import java.util.UUID

/**
 * The service's config file (HOCON), read with zio-config.
 */
final case class ConsoleConfig(
    platform: Platform,
    sso: Option[Sso],
    signPrivateKey: String,
    signPubKey: String,
    fingerprint: UUID,
    auth: Option[Auth],
    database: Database,
    host: String,
    port: Int
)

object ConsoleConfig {

  /**
   * external: the platform's own URL, where the browser is sent after login and logout.
   */
  final case class Platform(external: Option[URI])

  final case class Sso(
      ldap: List[Ldap] = Nil,
      oauth2: List[OAuth2] = Nil,
      ignoreUntrustedCertificate: Boolean = false,
      trustedCertificates: Option[String],
      enableOauth2Logout: Boolean = true
  )

  final case class Ldap(
      name: String,
      server: String,
      managerDn: String,
      managerPassword: String,
      properties: Map[String, String] = Map.empty,
      searchBase: String,
      searchSubtree: Boolean = true,
      searchFilter: String,
      searchAttributes: List[String] = Nil,
      groupsEnabled: Boolean = false,
      groupsBase: String = "",
      groupsSubtree: Boolean = true,
      groupsFilter: String = "",
      groupsFilterAttribute: String = "",
      groupsAttribute: String = "cn"
  )

  final case class OAuth2(
      name: String,
      clientId: String,
      clientSecret: String,
      openid: Option[OpenId],
      scopes: List[String] = Nil,
      groupsClaim: String = "roles",
      usernameClaim: String = "preferred_username",
      allowUnsignedIdTokens: Boolean = false,
      preferredJwsAlgorithm: Option[String]
  )

  final case class OpenId(issuer: String, metadataDocument: Option[String])

  /**
   * Both lifetimes are in seconds. idleTimeoutSecs may be left out.
   */
  final case class Auth(sessionLifetimeSecs: Long, idleTimeoutSecs: Option[Long], oidcEnableForceLogout: Boolean = false)

  final case class Database(url: String, user: String, password: String)

  val config: Config[ConsoleConfig] = deriveConfig[ConsoleConfig]

  /**
   * A file that does not parse, or a value of the wrong type, fails with the config error.
   */
  def load(path: String): IO[Config.Error, ConsoleConfig] =
    // Only reading and parsing the file is wrapped here, and a failure becomes InvalidData naming
    // the path. A missing key or a wrongly typed value fails later, inside load(config), with
    // zio-config's own error.
    ZIO
      .attempt(TypesafeConfigProvider.fromHoconFile(new java.io.File(path)))
      .mapError(e => Config.Error.InvalidData(message = s"Cannot read $path: ${e.getMessage}"))
      .flatMap(_.load(config))
}
