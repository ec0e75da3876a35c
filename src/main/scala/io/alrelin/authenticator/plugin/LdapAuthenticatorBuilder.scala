/*
 * Builds an ldaptive authenticator and its connection factory from LDAP settings and optional SSL
 * settings, wrapped in a ZIO Task. The connection config holds the server URL, a trust manager
 * from AuthenticatorSslFactory and a manager-DN bind run as a connection initializer. That one
 * factory feeds both a subtree-or-one-level search DN resolver and a simple-bind handler. The
 * factory is returned alongside the authenticator.
 */
package io.alrelin.authenticator.plugin

import io.alrelin.authenticator.config.{LdapConfig, SSLConfig}
import io.alrelin.authenticator.AuthenticatorSslFactory
import org.ldaptive.auth.{Authenticator => LdaptiveAuthenticator}
import org.ldaptive.auth.{SearchDnResolver, SimpleBindAuthenticationHandler}
import org.ldaptive.{BindConnectionInitializer, ConnectionConfig, ConnectionFactory, DefaultConnectionFactory}
import org.ldaptive.ssl.SslConfig
import zio.{Task, ZIO}

object LdapAuthenticatorBuilder {
  def build(ldapConfig: LdapConfig, sslConfig: Option[SSLConfig]): Task[(LdaptiveAuthenticator, ConnectionFactory)] = {
    // Runs on the blocking pool; any exception thrown while building fails the Task.
    ZIO.attemptBlocking {
      // The optional SSL settings go to buildTrustManager unchanged, so it alone decides the trust
      // manager when they are absent.
      val connConfig = ConnectionConfig
        .builder()
        .url(ldapConfig.context.server)
        .sslConfig(
          SslConfig
            .builder()
            .trustManagers(AuthenticatorSslFactory.buildTrustManager(sslConfig))
            .build()
        )
        .connectionInitializers(
          BindConnectionInitializer
            .builder()
            .dn(ldapConfig.context.managerDn)
            .credential(ldapConfig.context.managerPassword)
            .build()
        )
        .build()
      // One factory, bound with the manager DN, serves both the DN search and the user bind.
      val connectionFactory = new DefaultConnectionFactory(connConfig)
      val dnResolver = SearchDnResolver
        .builder()
        .factory(connectionFactory)
        .dn(ldapConfig.search.searchBase)
        .filter(ldapConfig.search.searchFilter.replace("{0}", "{user}"))
        .subtreeSearch(ldapConfig.search.searchSubTree)
        .build()
      val authHandler = new SimpleBindAuthenticationHandler(connectionFactory)

      val ldaptiveAuthenticator = new LdaptiveAuthenticator(dnResolver, authHandler)
      ldaptiveAuthenticator.setDnResolver(dnResolver)
      ldaptiveAuthenticator.setAuthenticationHandler(authHandler)
      (ldaptiveAuthenticator, connectionFactory)
    }
  }
}
