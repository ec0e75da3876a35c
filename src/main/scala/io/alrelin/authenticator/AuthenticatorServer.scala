/*
 * Builds the authenticator's HTTP routes by pulling the authentication, refresh-token and config
 * services from the ZIO environment and wrapping the combined routes in one CORS policy. Each
 * route group gets only the services or config sections it uses.
 */
package io.alrelin.authenticator

import cats.implicits.*
import io.alrelin.authenticator.config.AuthenticationConfig
import org.http4s.server.middleware.CORS
import org.http4s.{HttpRoutes, *}
import zio.*
import zio.interop.catz.*

object AuthenticatorServer {

  type Env = AuthenticationService & AuthenticationConfig & RefreshTokenService

  /**
   * Allows any origin and every method but disables credentials, so browsers will not send cookies
   * on cross-origin calls.
   */
  val cors = CORS.policy.withAllowOriginAll.withAllowCredentials(false).withAllowMethodsAll

  def endpoints[E <: AuthenticationService & AuthenticationConfig & RefreshTokenService]: URIO[E, HttpRoutes[Task]] = for {
    authCtx <- ZIO.service[AuthenticationService]
    config  <- ZIO.service[AuthenticationConfig]
    refresh <- ZIO.service[RefreshTokenService]
  } yield {
    // The groups are joined with <+>, so each request goes to the first group in this order whose
    // routes match it.
    cors(
      AuthenticatorRoutes.ssoEnable(authCtx) <+>
        AuthenticatorRoutes.logoutRoute(authCtx) <+>
        AuthenticatorRoutes.oidcCallbackRoutes(authCtx) <+>
        AuthenticatorRoutes.ldapLoginRoutes(authCtx) <+>
        AuthenticatorRoutes.ldapLoginRoutesForCli(authCtx) <+>
        AuthenticatorRoutes.oidcLoginRoutes(
          ctx = authCtx,
          enableOidcForceLogout = config.oidcEnableForceLogout
        ) <+>
        AuthenticatorRoutes.oidcProvider(config.oidc) <+>
        AuthenticatorRoutes.jwksRoutes(authCtx) <+>
        AuthenticatorRoutes.testldapConfig(authCtx, config.ssl) <+>
        AuthenticatorRoutes.getLdapConfig(config.ldap) <+>
        AuthenticatorRoutes.refreshToken(refresh, config.jwt, config.accessToken)
    )
  }
}
