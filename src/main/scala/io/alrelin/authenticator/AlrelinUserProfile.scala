/*
 * Models the authenticated user as a sealed set of variants. Three of them (LDAP, in-memory and
 * local users) are pac4j CommonProfile subclasses that report false from isOidcProfile. The fourth
 * wraps a pac4j OIDC profile and reports true. Each CommonProfile variant prints itself as
 * indented JSON through a private mirror case class whose derived codec is adapted with contramap.
 * The OIDC variant reads claims, roles, names, email and the ID token from the wrapped profile,
 * turning nulls into None or empty values.
 */
package io.alrelin.authenticator

import io.circe
import io.circe.Codec
import io.circe.syntax.EncoderOps
import io.circe.Encoder
import io.alrelin.authenticator.config.JwtConfig
import io.alrelin.core.domain.values.Email
import org.pac4j.core.profile.CommonProfile

import java.{util => ju}
import scala.jdk.CollectionConverters.MapHasAsScala
import scala.jdk.CollectionConverters.SetHasAsJava
import scala.jdk.CollectionConverters.SetHasAsScala
import scala.util.Try

sealed trait AlrelinUserProfile {

  def isOidcProfile: Boolean

}

object AlrelinUserProfile {

  final class LdapProfile(
      val username: String,
      val roles: Set[String],
      val sub: Option[String],
      val name: Option[String],
      val givenName: Option[String],
      val familyName: Option[String],
      val nickname: Option[String],
      val email: String,
      val preferredUsername: String
  ) extends CommonProfile
      with AlrelinUserProfile {
    // Runs in the constructor, so every LDAP profile carries this client name from the moment it
    // is built.
    setClientName("alrelin.ldap")

    /**
     * Answers pac4j from the constructor's roles set, not from roles added through the inherited
     * profile API.
     */
    override def getRoles(): ju.Set[String] = roles.asJava

    /**
     * Goes through the given Encoder below, so only the nine constructor fields appear in the
     * output.
     */
    override def toString(): String = this.asJson.spaces2

    override def isOidcProfile: Boolean = false

  }

  object LdapProfile {
    private final case class LdapProfileJson(
        username: String,
        roles: Set[String],
        sub: Option[String],
        name: Option[String],
        givenName: Option[String],
        familyName: Option[String],
        nickname: Option[String],
        email: String,
        preferredUsername: String
    ) derives Codec.AsObject

    private object LdapProfileJson {
      def from(profile: LdapProfile): LdapProfileJson =
        LdapProfileJson(
          profile.username,
          profile.roles,
          profile.sub,
          profile.name,
          profile.givenName,
          profile.familyName,
          profile.nickname,
          profile.email,
          profile.preferredUsername
        )
    }

    /**
     * Copies the fields into the mirror case class, so a new constructor field must also be added
     * there to be serialized.
     */
    given Encoder[LdapProfile] = Encoder[LdapProfileJson].contramap(LdapProfileJson.from)

  }

  final class InMemoryProfile(
      val email: String,
      val groups: Set[String]
  ) extends CommonProfile
      with AlrelinUserProfile {

    /**
     * The email doubles as the username; LocalUserProfile does the same.
     */
    override def getUsername(): String = email

    override def toString(): String = this.asJson.spaces2
    override def isOidcProfile: Boolean = false

  }

  object InMemoryProfile {
    private final case class InMemoryProfileJson(email: String, groups: Set[String]) derives Codec.AsObject

    private object InMemoryProfileJson {
      def from(profile: InMemoryProfile): InMemoryProfileJson = InMemoryProfileJson(profile.email, profile.groups)
    }

    given Encoder[InMemoryProfile] = Encoder[InMemoryProfileJson].contramap(InMemoryProfileJson.from)

  }

  final class LocalUserProfile(val email: String, val groups: Set[String]) extends CommonProfile with AlrelinUserProfile {
    override def getUsername(): String = email

    override def toString(): String = this.asJson.spaces2

    override def isOidcProfile: Boolean = false

  }
  object LocalUserProfile {
    private final case class LocalUserProfileJson(email: String, groups: Set[String]) derives Codec.AsObject

    private object LocalUserProfileJson {
      def from(profile: LocalUserProfile): LocalUserProfileJson = LocalUserProfileJson(profile.email, profile.groups)
    }

    given Encoder[LocalUserProfile] = Encoder[LocalUserProfileJson].contramap(LocalUserProfileJson.from)

  }

  final case class OidcProfile(profile: org.pac4j.oidc.profile.OidcProfile) extends AlrelinUserProfile {
    override def isOidcProfile: Boolean = true

    def getOidcClaims(jwtConfig: JwtConfig): Map[String, circe.Json] = {
      val attributes = profile.getAttributes.asScala.toMap
      jwtConfig.includeClaims
        .flatMap { attribute =>
          attributes
            .get(attribute)
            .flatMap { rawValue =>
              Option(rawValue)
                .map {
                  case value: String  => value.asJson
                  case value: Boolean => circe.Json.fromBoolean(value)
                  case value: Int     => circe.Json.fromInt(value)
                  case value: Long    => circe.Json.fromLong(value)
                  // A NaN or infinite value becomes JSON null rather than failing.
                  case value: Double  => circe.Json.fromDoubleOrNull(value)
                  case value: Float   => circe.Json.fromFloatOrNull(value)
                  // Lists, maps and any other type fall back to their toString text.
                  case value          => circe.Json.fromString(value.toString())
                }
                .map(attribute -> _)
            }
        }
        .toMap
    }

    def getSetOfRoles: Set[String] = {
      // A null role set from pac4j yields an empty set.
      Option(profile.getRoles).map(_.asScala.toSet).getOrElse(Set.empty)
    }

    def getPreferredUsername: Option[String] = Try {
      // If the attribute is not a String, the cast throws and the Try turns that into None, as it
      // does for a null attribute.
      Option(profile.getAttribute("preferred_username").asInstanceOf[String])
    }.toOption.flatten

    def getUsername: Option[String] = Try {
      Option(profile.getAttribute("username").asInstanceOf[String])
    }.toOption.flatten

    def getProfileEmail: Option[Email] = Option(profile.getEmail).map(Email(_))

    /**
     * None when pac4j holds no ID token; otherwise the token's serialized string form.
     */
    def getSerializedIdToken: Option[String] = Option(profile.getIdToken).map(_.serialize())

  }

}
