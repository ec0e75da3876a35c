/*
 * For OIDC profiles, adds roles from a configured claim, copies another configured claim to the
 * "username" attribute, then adds realm and client roles read from the access token's realm_access
 * and resource_access claims. The companion object parses the roles claim and holds the logger
 * shared by both. Any other profile type is returned unchanged.
 */
package io.alrelin.authenticator.plugin

import java.util
import java.util.Optional

import com.nimbusds.jwt.SignedJWT
import io.circe.parser.parse
import io.circe.Decoder
import io.alrelin.authenticator.plugin.ConfiguredAuthorizationGenerator.parseRoles
import org.pac4j.core.authorization.generator.AuthorizationGenerator
import org.pac4j.core.context.CallContext
import org.pac4j.core.profile.UserProfile
import org.pac4j.oidc.profile.OidcProfile

object ConfiguredAuthorizationGenerator {

  /** Parses the roles claim as a JSON array or as a single String
    */
  def parseRoles(rawClaim: Object): List[String] = rawClaim match {
    case s: String => parseRole(s)
    case _ =>
      import scala.jdk.CollectionConverters._
      // Any non-String value is cast to a Java list; a value of another type fails the cast, and
      // generate catches and logs that failure.
      parseRoles(rawClaim.asInstanceOf[util.List[String]].asScala.toList)
  }

  private def parseRole(role: String): List[String] = {
    // "admin" is not valid JSON and gives List("admin"), while "[\"a\",\"b\"]" gives List("a",
    // "b").
    parseJsonArrayRoles(role).getOrElse(role :: Nil)
  }

  /**
   * Only the head is tried as JSON: List("[\"a\",\"b\"]") gives List("a", "b"), while
   * List("admin", "user") is returned as is.
   */
  private def parseRoles(roles: List[String]): List[String] = {
    roles.headOption
      .flatMap(parseJsonArrayRoles)
      .getOrElse(roles)
  }

  private def parseJsonArrayRoles(roleString: String): Option[List[String]] =
    for {
      parsedJson <- parse(roleString).toOption
      // Yields a value only for a JSON array of strings; an object or mixed array gives None.
      roles      <- parsedJson.as[List[String]](Decoder.decodeList(Decoder.decodeString)).toOption

    } yield {
      logger.debug("fallback to parsing the role as a JSON String array")
      roles
    }

  private val logger = org.slf4j.LoggerFactory.getLogger(classOf[ConfiguredAuthorizationGenerator])
}

/** Adds the roles found in the configured roles claim and in the Keycloak access token, and copies the configured
  * username claim to the "username" attribute of OIDC profiles
  */
class ConfiguredAuthorizationGenerator(rolesClaim: String, usernameClaim: String, clientId: String)
    extends AuthorizationGenerator {
  private def keycloakRolesGenerator(profile: OidcProfile): Unit = {
    try {
      val jwt          = SignedJWT.parse(profile.getAccessToken.getValue)
      val jwtClaimSet  = jwt.getJWTClaimsSet
      val realmRolesJsonObject = jwtClaimSet.getJSONObjectClaim("realm_access")
      if (realmRolesJsonObject != null) {
        val realmRolesJsonArray = realmRolesJsonObject.get("roles").asInstanceOf[util.List[String]]
        if (realmRolesJsonArray != null) {
          realmRolesJsonArray.forEach(profile.addRole(_))
        }
      }
      val resourceAccess = jwtClaimSet.getJSONObjectClaim("resource_access")
      if (resourceAccess != null) {
        // Client roles are read only under the entry keyed by this generator's clientId.
        val clientRolesJsonObject = resourceAccess.get(clientId).asInstanceOf[util.Map[String, Object]]
        if (clientRolesJsonObject != null) {
          val clientRolesJsonArray = clientRolesJsonObject.get("roles").asInstanceOf[util.List[String]]
          if (clientRolesJsonArray != null) {
            clientRolesJsonArray.forEach(profile.addRole(_))
          }
        }
      }

    } catch {
      // roles from the access token are optional, unparsable tokens are ignored
      case e: Throwable =>
    }
  }
  override def generate(ctx: CallContext, profile: UserProfile): Optional[UserProfile] = {

    // Only OIDC profiles carry the access token read by keycloakRolesGenerator.
    if (profile.isInstanceOf[OidcProfile]) {
      try {
        val roles = profile.getAttribute(rolesClaim)
        if (roles != null) {
          import scala.jdk.CollectionConverters._

          profile.addRoles(parseRoles(roles).asJava)
        }
        val username = profile.getAttribute(usernameClaim)
        if (username != null) {
          profile.addAttribute("username", username)
        }
        // Runs last, so token roles are added alongside the claim roles.
        keycloakRolesGenerator(profile.asInstanceOf[OidcProfile])
      } catch {
        // An exception skips the remaining steps, but roles already added stay on the profile.
        case e: Exception =>
          ConfiguredAuthorizationGenerator.logger.warn("can't parse jwt token", e)
      }

    }

    // The profile is returned even when enrichment failed.
    Optional.of(profile)
  }
}
