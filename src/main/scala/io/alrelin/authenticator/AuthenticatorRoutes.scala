/*
 * Exposes the authentication service as http4s routes running on ZIO `Task`: LDAP configuration
 * testing and inspection, form and OIDC login, OIDC callback, logout, JWKS publication, SSO status
 * and refresh-token exchange. Each route builder is a separate `HttpRoutes` value that the caller
 * combines, and most delegate to an `AuthenticationService` for their response. Request and
 * response bodies are JSON through the circe codecs declared here. The refresh endpoint signs a
 * new JWT itself from the user returned by `RefreshTokenService` and the configured RSA key.
 */
package io.alrelin.authenticator

import io.circe.derivation.ConfiguredCodec
import io.circe.syntax.EncoderOps
import io.circe.Codec
import io.alrelin.authenticator.config.*
import io.alrelin.config.utils.PEMUtils
import org.http4s.{EntityDecoder, HttpRoutes, Response, Status}
import org.http4s.circe.*
import org.http4s.dsl.Http4sDslBinCompat
import zio.interop.catz.*
import zio.{durationLong, Clock, Task, ZIO}

import java.io.{PrintWriter, StringWriter}

object AuthenticatorRoutes:

  /**
   * Binds the http4s DSL (`Ok`, `POST`, `->`, `Root`) to `zio.Task` so the routes below can be
   * written against that effect.
   */
  object http4sZioDsl extends Http4sDslBinCompat[zio.Task]
  import http4sZioDsl.*

  final case class LdapConfigTester(ldapConfig: LdapConfig, ssl: Option[SSLConfig], user: String, password: String)
  /**
   * JSON body returned with a 500 when an LDAP test fails, carrying the exception's message, class
   * name and full printed stack trace.
   */
  final case class LdapConfigTesterError(errorMsg: String, errorClass: String, stackTrace: String)

  /**
   * A missing `refresh_token` yields 401 without calling the refresh service.
   */
  final case class RefreshTokenRequest(grant_type: String, refresh_token: Option[String])
  implicit val refreshTokenCodec: Codec[RefreshTokenRequest]                      = ConfiguredCodec.derived[RefreshTokenRequest]
  implicit val refreshTokenDecoder: EntityDecoder[Task, RefreshTokenRequest]      = jsonOf[Task, RefreshTokenRequest]
  implicit val ldapConfigTesterCodec: Codec[LdapConfigTester]                     = ConfiguredCodec.derived[LdapConfigTester]
  implicit val ldapConfigTestErrorCodec: Codec[LdapConfigTesterError]             = ConfiguredCodec.derived[LdapConfigTesterError]
  implicit val ldapConfigDecoder: EntityDecoder[Task, LdapConfigTester]           = jsonOf[Task, LdapConfigTester]

  def testldapConfig(ctx: AuthenticationService, ssl: Option[SSLConfig]): HttpRoutes[Task] = HttpRoutes.of[Task] {

    // A body that fails to decode fails before `catchAll`, so only errors raised by
    // `testLdapConfiguration` become the JSON 500 below. SSL settings in the body take precedence
    // over the `ssl` passed in.
    case req @ POST -> Root / "authentification-test" / "ldap" =>
      for {
        body <- req.as[LdapConfigTester]
        response <- ctx
          .testLdapConfiguration(body.ldapConfig, body.ssl.orElse(ssl), body.user, body.password)
          .catchAll { case e: Throwable =>
            // Prints the stack trace into an in-memory writer so it can be sent as a string field.
            val sw = new StringWriter
            val pw = new PrintWriter(sw)
            e.printStackTrace(pw)
            ZIO.succeed {
              Response[Task](Status.InternalServerError)
                .withEntity(LdapConfigTesterError(e.getMessage, e.getClass.getTypeName, sw.toString).asJson)
            }
          }
      } yield response
  }

  def ssoEnable(ctx: AuthenticationService): HttpRoutes[Task] = HttpRoutes.of { case GET -> Root / "sso_enable" =>
    for {
      ssoEnable <- ctx.ssoEnable
      r         <- Ok(ssoEnable.asJson)
    } yield r
  }

  def getLdapConfig(ldapConfigs: Map[String, LdapConfig]): HttpRoutes[Task] = HttpRoutes.of { case req @ GET -> Root / "authentification-test" / "ldap" =>
    // `config` selects a configuration by name. Without it the first entry of the map is used, and
    // an unknown name or an empty map gives 404.
    val option = req.params.get("config") match {
      case Some(config) => ldapConfigs.get(config)
      case None => ldapConfigs.headOption.map(_._2)
    }
    // Replaces the manager password with asterisks on a copy, so the password is never serialized
    // while the map keeps the real value.
    option.map(r => r.copy(context = r.context.copy(managerPassword = "********"))) match {
      case Some(ldapConfig) => Ok(ldapConfig.asJson)
      case None             => NotFound()
    }
  }

  def ldapLoginRoutes(ctx: AuthenticationService): HttpRoutes[Task] = HttpRoutes.of {
    // Form login always forces logout of an existing session. The CLI route below behaves the same
    // under `/api/login`.
    case req @ POST -> Root / "login" => ctx.login(forceLogout = true, Some("form"), req)
  }

  // Routes used by CLI
  def ldapLoginRoutesForCli(ctx: AuthenticationService): HttpRoutes[Task] = HttpRoutes.of {
    case req @ POST -> Root / "api" / "login" => ctx.login(forceLogout = true, Some("form"), req)
  }

  def refreshToken(refreshService: RefreshTokenService, jwtConfig: JwtConfig, accessTokenConfig: AccessTokenConfig): HttpRoutes[Task] =
    HttpRoutes.of[Task] { case req @ POST -> Root / "oauth" / "access_token" =>
      for {
        body <- req.as[RefreshTokenRequest]
        response <- body.refresh_token match {
          case Some(refreshToken) => forgeToken(RefreshToken(refreshToken), jwtConfig, refreshService, accessTokenConfig)
            .catchAll(error => ZIO.logDebugCause("Cannot refresh token", zio.Cause.fail(error)).as(None))
            .flatMap {
              case None => unauthorized
              case Some(token) => Ok(token.asJson)
            }
          case None => unauthorized
        }
      } yield response
    }

  private def unauthorized: ZIO[Any, Nothing, Response[Task]] = ZIO.succeed(Response[Task](Unauthorized))

  private def forgeToken(
      token: RefreshToken,
      jwtConfig: JwtConfig,
      refreshService: RefreshTokenService,
      accessTokenConfig: AccessTokenConfig
  ): ZIO[Any, Throwable, Option[ClaimsResult]] =
    // `refresh` yields an optional token/user pair. `ZIO.foreach` over that `Option` signs a token
    // only for `Some` and keeps `None` otherwise.
    refreshService
      .refresh(token)
      .flatMap(opt =>
        ZIO.foreach(opt) { case (refreshToken, user) =>
          for {
            now           <- Clock.instant
            // The PEM private key is parsed again on every refresh.
            rsaPrivateKey  = PEMUtils.getPrivateKey(jwtConfig.rsaPrivateKey)
            // For example, with `expirationInSeconds` 3600 and `now` 10:00:00, the token expires
            // at 11:00:00.
            expiredIn      = now.plus(accessTokenConfig.expirationInSeconds.seconds)
            json           = user.data.asJson
            encodedToken   = JwtUtils.forgeToken(jwtConfig.issuer, rsaPrivateKey, jwtConfig.platformFingerprint, jwtConfig.keyId, json, user.sub, user.email, now, expiredIn)
          } yield ClaimsResult.from(user, encodedToken, Some(refreshToken.content), accessTokenConfig.expirationInSeconds)
        }
      )

  def jwksRoutes(ctx: AuthenticationService) = HttpRoutes.of[Task] { case GET -> Root / ".well-known" / "jwks.json" =>
    ctx.publicJwks
  }

  def oidcLoginRoutes(ctx: AuthenticationService, enableOidcForceLogout: Boolean): HttpRoutes[Task] = {
    // a "logged=true" query parameter skips the forced logout
    def oidcForceLogout(req: org.http4s.Request[Task]): Boolean =
      // With forced logout enabled, `?logged=true` gives false, while any other value or no
      // parameter gives true. When disabled, it is always false.
      enableOidcForceLogout && !req.params.get("logged").contains("true")

    HttpRoutes.of[Task] {
      // an optional last segment names the OIDC provider
      case req @ GET -> Root / "oauth" / "login" / provider => ctx.login(oidcForceLogout(req), Some(provider), req)
      case req @ GET -> Root / "oauth" / "login"            => ctx.login(oidcForceLogout(req), None, req)
    }
  }

  /**
   * The trailing segment is matched but ignored, and the whole request is handed to the service.
   */
  def oidcCallbackRoutes(ctx: AuthenticationService): HttpRoutes[Task] = HttpRoutes.of[Task] { case req @ GET -> Root / "oauth" / "callback" / _ => ctx.callback(req) }

  def logoutRoute(ctx: AuthenticationService): HttpRoutes[Task] = HttpRoutes.of[Task] { case req @ GET -> Root / "logout" => ctx.logout(req) }

  def oidcProvider(config: Option[OidcConfig]): HttpRoutes[Task] = HttpRoutes.of { case GET -> Root / "oauth-clients" =>
    val result: List[String] =
      // Lists the configured OIDC client names, or an empty JSON array when OIDC is not
      // configured.
      config.map(_.clients.keys.toList).getOrElse(List.empty)
    Ok(result.asJson)
  }

end AuthenticatorRoutes
