/*
 * Authenticates pac4j username/password credentials against an LDAP directory through ldaptive and
 * turns a successful bind into an LdapProfile. validate and internalValidate both delegate to
 * connect, which authenticates with a fixed attribute list and collapses each returned attribute
 * to a single string. It then calls loadGroups for group names and toLdapProfile to build the
 * profile. LdapException becomes TechnicalException, an unresolved DN becomes
 * AccountNotFoundException, and any other failed result becomes BadCredentialsException. make
 * builds the ldaptive authenticator and connection factory, and the same factory is reused for
 * group searches.
 */
package io.alrelin.authenticator.plugin

import io.alrelin.authenticator.plugin.AlrelinLdapAuthenticator.connect
import io.alrelin.authenticator.AlrelinUserProfile.LdapProfile
import io.alrelin.authenticator.config.LdapConfig.LdapGroups
import io.alrelin.authenticator.config.{LdapConfig, SSLConfig}
import org.ldaptive.auth.{AuthenticationRequest, AuthenticationResultCode, Authenticator}
import org.ldaptive.{ConnectionFactory, Credential, FilterTemplate, LdapException}
import org.pac4j.core.context.CallContext
import org.pac4j.core.credentials.authenticator.Authenticator as Pac4jAuthenticator
import org.pac4j.core.credentials.{Credentials, UsernamePasswordCredentials}
import org.pac4j.core.exception.{AccountNotFoundException, BadCredentialsException, TechnicalException}
import org.slf4j.LoggerFactory
import zio.Task

import java.util.Optional
import scala.jdk.CollectionConverters.*

object AlrelinLdapAuthenticator {
  /**
   * These are the attributes requested on every authentication, and toLdapProfile reads only names
   * from this set.
   */
  private val UserAttributes = Set("email", "mail", "uid", "cn", "givenName", "sn", "displayName")

  private val logger = LoggerFactory.getLogger(AlrelinLdapAuthenticator.getClass)
  private[plugin] def loadGroups(
      attributes: Map[String, String],
      dn: String,
      groupConfig: LdapGroups,
      connFactory: ConnectionFactory
  ): Set[String] = {
    // When groups are disabled, no search is issued and the profile carries an empty group set.
    if (groupConfig.enabled) {
      try {
        val search = new org.ldaptive.SearchOperation(connFactory)
        // The filter parameter is the user's value for filterAttribute, or the entry DN if the
        // user lacks that attribute. For example, filterAttribute "uid" with uid=jdoe yields
        // "jdoe"; with no uid it yields the full DN.
        val filter = FilterTemplate
          .builder()
          .filter(groupConfig.filter)
          .parameters(attributes.getOrElse(groupConfig.filterAttribute, dn))
          .build()
        val response = search.execute(
          org.ldaptive.SearchRequest
            .builder()
            .scope(if (groupConfig.subtree) org.ldaptive.SearchScope.SUBTREE else org.ldaptive.SearchScope.ONELEVEL)
            .dn(groupConfig.base)
            .filter(filter)
            .returnAttributes(groupConfig.attribute)
            .build()
        )
        // Each group entry contributes its configured attribute value, or its own DN when that
        // attribute is absent. Duplicate names collapse in the Set.
        response.getEntries.asScala
          .map(entry =>
            Option(entry.getAttribute(groupConfig.attribute))
              .map(_.getStringValue)
              .getOrElse(entry.getDn)
          )
          .toSet
      } catch {
        case e: LdapException => throw new TechnicalException("Unexpected LDAP error", e)
      }
    } else {
      Set.empty
    }
  }

  private[authenticator] def connect(
      username: String,
      password: String,
      ldapAuthenticator: Authenticator,
      groupConfig: LdapGroups,
      connFactory: ConnectionFactory
  ): LdapProfile = {
    val response =
      try {
        ldapAuthenticator.authenticate(
          new AuthenticationRequest(
            username,
            new Credential(password),
            UserAttributes.toSeq*
          )
        )
      } catch {
        case e: LdapException => throw new TechnicalException("Unexpected LDAP error", e)
      }

    logger.debug("LDAP response: {}", response)

    if (response.isSuccess) {
      val entry = response.getLdapEntry
      val attributes = entry.getAttributes.asScala
        .map(attr => {
          // Multi-valued attributes keep only their first value, so the resulting map holds
          // exactly one string per attribute name.
          if (attr.size() > 1) {
            attr.getName -> attr.getStringValues.asScala.head
          } else {
            attr.getName -> attr.getStringValue
          }
        })
        .toMap

      val groups = loadGroups(attributes, entry.getDn, groupConfig, connFactory)
      toLdapProfile(username, attributes, groups)
    } else if (AuthenticationResultCode.DN_RESOLUTION_FAILURE == response.getAuthenticationResultCode) {
      throw new AccountNotFoundException(s"$username not found")
    } else {
      throw new BadCredentialsException(s"Invalid credentials for: $username")
    }
  }

  private def toLdapProfile(
      username: String,
      attributes: Map[String, String],
      groups: Set[String]
  ): LdapProfile = {
    // "mail" takes precedence over "email". If both are absent, the login fails with a
    // TechnicalException even though the bind succeeded.
    attributes.get("mail").orElse(attributes.get("email")) match {
      case None =>
        throw new TechnicalException("No email or mail attribute found in LDAP response.")
      case Some(email) =>
        LdapProfile(
          username,
          groups,
          attributes.get("uid"),
          attributes.get("cn"),
          attributes.get("givenName"),
          attributes.get("sn"),
          attributes.get("displayName"),
          email,
          email
        )
    }
  }

  /**
   * Runs as a ZIO Task, so builder failures surface in the effect rather than at construction.
   */
  def make(ldapConfig: LdapConfig, sslConfig: Option[SSLConfig]): Task[AlrelinLdapAuthenticator] =
    LdapAuthenticatorBuilder
      .build(ldapConfig, sslConfig)
      .map((ldaptiveAuthenticator, connectionFactory) =>
        new AlrelinLdapAuthenticator(ldaptiveAuthenticator, connectionFactory, ldapConfig.groups)
      )

}
class AlrelinLdapAuthenticator(
    val ldapAuthenticator: Authenticator,
    val connFactory: ConnectionFactory,
    val groupConfig: LdapGroups
) extends Pac4jAuthenticator {

  private val logger = LoggerFactory.getLogger(classOf[AlrelinLdapAuthenticator])

  def validate(ctx: CallContext, creds: Credentials): Optional[Credentials] = {

    // The cast assumes pac4j hands over UsernamePasswordCredentials; any other credentials type
    // fails with a ClassCastException.
    val credentials    = creds.asInstanceOf[UsernamePasswordCredentials]
    // A null username is rejected before the directory is contacted; the password is passed
    // through unchecked.
    val username       = Option(credentials.getUsername).getOrElse(throw new BadCredentialsException("Invalid credentials: username can't be null"))
    logger.debug("Attempting LDAP authentication for: {}", credentials)
    val userProfile: LdapProfile = connect(username, credentials.getPassword, ldapAuthenticator, groupConfig, connFactory)
    // The profile is attached to the incoming credentials, which are returned so pac4j treats them
    // as validated.
    creds.setUserProfile(userProfile)
    Optional.of(creds)
  }

  /**
   * Follows the same path as validate but takes raw strings and returns the profile directly.
   */
  private[authenticator] def internalValidate(username: String, password: String): LdapProfile = connect(username, password, ldapAuthenticator, groupConfig, connFactory)
}
