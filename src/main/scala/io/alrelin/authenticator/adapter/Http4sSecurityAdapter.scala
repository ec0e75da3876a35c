/*
 * After pac4j grants access, turns the authenticated profile into a User, signs an access token,
 * asks the refresh token service for an optional refresh token, announces the login and builds the
 * HTTP reply. adapt keeps only the supported profile kinds and passes the last one to
 * buildBearerResponse. buildBearerResponse maps each kind to a User through its own builder, then
 * chains forgeToken, the notifier and makeResponse. makeResponse redirects with the tokens in the
 * query for OIDC logins, and returns them as JSON for the other kinds.
 */
package io.alrelin.authenticator.adapter

import io.circe.syntax.EncoderOps
import io.alrelin.authenticator.JwtUtils
import io.alrelin.authenticator.NotificationService
import io.alrelin.authenticator.RefreshTokenService
import io.alrelin.authenticator.User
import io.alrelin.authenticator.config.AccessTokenConfig
import io.alrelin.authenticator.config.JwtConfig
import io.alrelin.authenticator.ClaimsResult
import io.alrelin.authenticator.AlrelinUserProfile
import io.alrelin.authenticator.AlrelinUserProfile.InMemoryProfile
import io.alrelin.authenticator.AlrelinUserProfile.LdapProfile
import io.alrelin.authenticator.AlrelinUserProfile.LocalUserProfile
import io.alrelin.authenticator.AlrelinUserProfile.OidcProfile
import io.alrelin.config.utils.PEMUtils
import io.alrelin.core.domain.values.Email
import org.http4s.Response
import org.http4s.dsl.Http4sDslBinCompat
import org.pac4j.core.context.WebContext
import org.pac4j.core.context.session.SessionStore
import org.pac4j.core.engine.SecurityGrantedAccessAdapter
import org.pac4j.core.profile.UserProfile
import org.pac4j.oidc.profile.{OidcProfile => Pac4jOidcProfile}
import org.slf4j.LoggerFactory
import zio.Clock
import zio.Task
import zio.interop.catz._

import java.util
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._

class Http4sSecurityAdapter(
    jwtConfig: JwtConfig,
    accessTokenConfig: AccessTokenConfig,
    refreshTokenService: RefreshTokenService,
    notifier: NotificationService
) extends SecurityGrantedAccessAdapter {
  private val logger                  = LoggerFactory.getLogger(classOf[Http4sSecurityAdapter])
  /**
   * Supplies the Ok and SeeOther builders for Task-based responses used in makeResponse.
   */
  object http4sZioDsl extends Http4sDslBinCompat[Task]

  /**
   * Profiles of other types are dropped, and .last throws when none are left. The context cast
   * fails for any WebContext that is not an Http4sWebContext[Task]. The returned Object is the
   * unrun Task.
   */
  override def adapt(context: WebContext, sessionStore: SessionStore, profiles: util.Collection[UserProfile]): Object = {
    val profile = profiles.asScala
      .collect {
        case p: InMemoryProfile => p
        case p: LocalUserProfile => p
        case p: LdapProfile => p
        // The raw pac4j OIDC profile is wrapped so the match in buildBearerResponse can treat it
        // like the other kinds.
        case p: Pac4jOidcProfile => OidcProfile(p)
      }
      .last
    buildBearerResponse(context.asInstanceOf[Http4sWebContext[Task]], profile)
  }

  def buildBearerResponse(context: Http4sWebContext[Task], profile: AlrelinUserProfile): Task[Response[Task]] = {
    // The User is built eagerly, outside the Task, so an exception from a builder escapes this
    // method directly instead of failing the returned Task.
    val user: User = profile match {
      case inMemoryProfile: InMemoryProfile => makeInMemoryUser(inMemoryProfile)
      case localUserProfile: LocalUserProfile => makeLocalUser(localUserProfile)
      case ldapProfile: LdapProfile => makeLdapUser(ldapProfile)
      case oidcProfile: OidcProfile => makeOidcUser(oidcProfile)
    }

    // The notification runs only after the token is forged, and the response only after the
    // notification succeeds. A failure in either step fails the Task with no response.
    for {
      claims <- forgeToken(user)
      _      <- notifier.loginSuccess(claims.email, claims.roles)
      response <- makeResponse(context, claims, profile.isOidcProfile)
    } yield response
  }

  private def makeInMemoryUser(inMemoryProfile: InMemoryProfile): User = {
    logger.debug(s"Got in memory profile: ${inMemoryProfile}.")
    val content: Map[String, io.circe.Json] = Map("email" -> inMemoryProfile.email.asJson)

    User(inMemoryProfile.getUsername, inMemoryProfile.email, Email(inMemoryProfile.email), inMemoryProfile.groups, content)
  }

  private def makeLdapUser(ldapProfile: LdapProfile): User = {
    logger.debug(s"Got LDAP profile: ${ldapProfile}.")
    val content: Map[String, io.circe.Json] = Map(
        "username" -> ldapProfile.username.asJson,
        "name" -> ldapProfile.name.asJson,
        "given_name" -> ldapProfile.givenName.asJson,
        "family_name" -> ldapProfile.familyName.asJson,
        "nickname" -> ldapProfile.nickname.asJson,
        "email" -> ldapProfile.email.asJson,
        "preferred_username" -> ldapProfile.preferredUsername.asJson,
        "email_verified" -> true.asJson
  )

    // A null username becomes an empty string and null roles become an empty set. The content
    // always marks email_verified as true.
    User(
      Option(ldapProfile.username).getOrElse(""),
      ldapProfile.email,
      Email(ldapProfile.email),
      Option(ldapProfile.getRoles).map(_.asScala.toSet).getOrElse(Set.empty),
      content
    )
  }

  private def makeOidcUser(profile: OidcProfile): User = {
    logger.debug(s"Got Oidc profile with ID token: \"${profile.profile}\".")

    // A missing email throws here, during the eager User construction.
    val userEmail = profile.getProfileEmail.getOrElse(throw new RuntimeException("Can't find email from OIDC payload."))
    // The subject claim is the email's string form.
    val sub       = userEmail.toString

    // The explicit entries are on the right of ++, so they replace any same-named keys from the
    // OIDC claims.
    val content: Map[String, io.circe.Json] = profile.getOidcClaims(jwtConfig) ++ Map(
      "email" -> userEmail.asJson,
      "username" -> profile.getUsername.asJson,
      "preferred_username" -> profile.getPreferredUsername.asJson
    )

    logger.debug(s"""Got Oidc profile with ID token: \"${profile.getSerializedIdToken.orNull}\" with extracted content ${content}.""")

    User(
      profile.getPreferredUsername.getOrElse(""),
      sub,
      userEmail,
      profile.getSetOfRoles,
      content
    )
  }

  private def makeLocalUser(localUserProfile: LocalUserProfile): User = {
    logger.debug(s"Got local user profile: ${localUserProfile}.")
    val content: Map[String, io.circe.Json] = Map("email" -> localUserProfile.email.asJson)

    User(localUserProfile.getUsername, localUserProfile.email, Email(localUserProfile.email), localUserProfile.groups, content)
  }

  private def makeResponse(context: Http4sWebContext[Task], claims: ClaimsResult, oidcFlow: Boolean): Task[Response[Task]] = {
    import http4sZioDsl._
    if (oidcFlow) {
      // A relative redirect_uri such as "/dashboard" resolves against the platform host. An
      // absolute one pointing to a different scheme or host is discarded in favour of the default
      // /login.
      val defaultUri = context.getAlrelinPlatformHost / "login"
      val redirectUri = context
        .getRequestParameter("redirect_uri")
        .toScala
        .flatMap(uri => org.http4s.Uri.fromString(uri).toOption)
        .map(uri => defaultUri.resolve(uri))
        .filter(uri => uri.scheme == defaultUri.scheme && uri.authority == defaultUri.authority)
        .getOrElse(defaultUri)
      // refreshCode is appended only when the service produced a refresh token.
      val location = claims.refresh_token match {
        case Some(refreshToken) =>
          redirectUri +? ("authCode" -> claims.access_token) +? ("refreshCode" -> refreshToken)
        case None => redirectUri +? ("authCode" -> claims.access_token)
      }

      // Only logs a warning; the redirect is sent regardless of length.
      if (location.toString.size >= 2000) {
        logger.debug(s"Post login redirect URI might be too long for the browser: ${location.toString.size} characters.")
      }

      SeeOther(org.http4s.headers.Location(location))
    } else {
      // Non-OIDC logins get the claims as JSON pretty-printed with two-space indentation.
      Ok(claims.asJson.spaces2)
    }
  }

  /**
   * The private key is parsed from PEM on every call. Expiry is the current clock plus
   * expirationInSeconds; for example, 3600 sets it one hour after issuance. The refresh token may
   * be absent, in which case the ClaimsResult carries None.
   */
  private def forgeToken(user: User) =
    for {
      now                    <- Clock.instant
      rsaPrivateKey          = PEMUtils.getPrivateKey(jwtConfig.rsaPrivateKey)
      expiredIn              = now.plusSeconds(accessTokenConfig.expirationInSeconds)
      encodedToken = JwtUtils.forgeToken(
          jwtConfig.issuer,
          rsaPrivateKey,
          jwtConfig.platformFingerprint,
          jwtConfig.keyId,
          user.data.asJson,
          user.sub,
          user.email,
          now,
          expiredIn
        )
      refreshToken <- refreshTokenService.generate(user)
      claims = ClaimsResult.from(user, encodedToken, refreshToken.map(_.content), accessTokenConfig.expirationInSeconds)
    } yield claims
}
