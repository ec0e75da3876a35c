/*
 * Builds the authenticator's settings from the console configuration: named LDAP directories,
 * named OAuth2/OIDC clients, JWT signing keys, TLS trust options and token lifetimes.
 * fromConsoleConfig reads the external platform address and the optional sso and auth sections,
 * and falls back to defaults when either is absent. empty gives a config with no host, LDAP, OIDC
 * or SSL, and blank JWT keys.
 */
package io.alrelin.authenticator.config

import com.nimbusds.jose.JWSAlgorithm
import io.alrelin.authenticator.config.LdapConfig.{LdapContext, LdapGroups, LdapSearch}
import io.alrelin.config._
import io.alrelin.config.input.ConsoleConfig
import org.http4s.Uri

/**
 * proxy keeps its None default here, since fromConsoleConfig never sets it.
 */
final case class AuthenticationConfig(
    host: Option[Uri],
    ldap: Map[String, LdapConfig],
    oidc: Option[OidcConfig],
    jwt: JwtConfig,
    ssl: Option[SSLConfig],
    proxy: Option[ProxyConfig] = None,
    refreshToken: RefreshTokenConfig = RefreshTokenConfig(),
    accessToken: AccessTokenConfig = AccessTokenConfig(),
    oidcEnableForceLogout: Boolean = false,
    enableOauth2Logout: Boolean = true
)

object AuthenticationConfig {
  /**
   * 3600 × 24 × 3 = 259200 seconds, used as the refresh-token expiry when the console has no auth
   * section.
   */
  val defaultSessionLifetime: Long = 3600L * 24 * 3 // 3d default session lifetime
  /**
   * Also 259200 seconds; used for access tokens when auth is absent or has no idleTimeoutSecs.
   */
  val defaultIdleTimeout: Long     = 3600L * 24 * 3

  /**
   * Without sso, ldap is empty, oidc and ssl are None, and enableOauth2Logout is true, because
   * forall holds on None. With sso, OIDC is enabled even if its oauth2 list is empty.
   * Uri.unsafeFromString throws on an address it cannot parse.
   */
  def fromConsoleConfig(consoleConfig: ConsoleConfig): AuthenticationConfig =
    AuthenticationConfig(
      host = consoleConfig.platform.external.map(uri => Uri.unsafeFromString(uri.toString)),
      ldap = consoleConfig.sso
        .map(sso =>
          sso.ldap.map { ldapConfig =>
            // Entries are keyed by name, so with duplicate names toMap keeps the last one.
            ldapConfig.name -> LdapConfig(
              context = LdapContext(
                server = ldapConfig.server,
                managerDn = ldapConfig.managerDn,
                managerPassword = ldapConfig.managerPassword,
                properties = ldapConfig.properties
              ),
              search = LdapSearch(
                searchBase = ldapConfig.searchBase,
                searchSubTree = ldapConfig.searchSubtree,
                searchFilter = ldapConfig.searchFilter,
                searchAttributes = ldapConfig.searchAttributes
              ),
              groups = LdapGroups(
                ldapConfig.groupsEnabled,
                ldapConfig.groupsBase,
                ldapConfig.groupsSubtree,
                ldapConfig.groupsFilter,
                ldapConfig.groupsFilterAttribute,
                ldapConfig.groupsAttribute
              )
            )
          }.toMap
        )
        .getOrElse(Map.empty),
      oidc = consoleConfig.sso.map(sso =>
        OidcConfig(
          enabled = true,
          clients = sso.oauth2.map(c =>
            c.name -> OidcProvider(
              clientId = c.clientId,
              clientSecret = c.clientSecret,
              openid = c.openid.map(o => OpenId(o.issuer, o.metadataDocument)),
              scopes = c.scopes,
              claimsMapping = ClaimsMapping(c.groupsClaim, c.usernameClaim),
              allowUnsignedIdTokens = c.allowUnsignedIdTokens,
              preferredJwsAlgorithm = c.preferredJwsAlgorithm.map(s => JWSAlgorithm.parse(s))
            )
          ).toMap
        )
      ),
      jwt = JwtConfig(
        rsaPrivateKey = consoleConfig.signPrivateKey,
        rsaPublicKey = consoleConfig.signPubKey,
        keyId = JWK_KID,
        platformFingerprint = consoleConfig.fingerprint.toString
      ),
      ssl = consoleConfig.sso.map(sso =>
        SSLConfig(
          unsafeTrustAll = sso.ignoreUntrustedCertificate,
          extraCertificates = sso.trustedCertificates
        )
      ),
      refreshToken = RefreshTokenConfig(
        enabled = true,
        expirationInSeconds = consoleConfig.auth.map(_.sessionLifetimeSecs).orElse(Some(defaultSessionLifetime))
      ),
      accessToken = AccessTokenConfig(expirationInSeconds =
        consoleConfig.auth.flatMap(_.idleTimeoutSecs).getOrElse[Long](defaultIdleTimeout)
      ),
      oidcEnableForceLogout = consoleConfig.auth.exists(_.oidcEnableForceLogout),
      enableOauth2Logout = consoleConfig.sso.forall(_.enableOauth2Logout)
    )

  /**
   * The JWT keys here are empty strings, so this value carries no usable signing keys.
   */
  val empty: AuthenticationConfig =
    AuthenticationConfig(
      host = None,
      ldap = Map.empty,
      oidc = None,
      jwt = JwtConfig("jwk_id", "", "", ""),
      ssl = None
    )
}
