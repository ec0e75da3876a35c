/*
 * Builds the HTTP authentication service that runs pac4j login, logout and callback flows for
 * http4s requests executed as ZIO tasks. The companion's liveZIO reads its dependencies from the
 * ZIO environment. make then allocates a parallel cats Dispatcher inside a Scope and builds one
 * pac4j Config. That Config holds a form client backed by local users and LDAP, plus one OIDC
 * client per configured provider entry. Login, logout and callback hand that Config to pac4j
 * engines, whose untyped results are cast back to Task responses. The JWKS and LDAP-test endpoints
 * answer directly with JSON.
 */
package io.alrelin.authenticator

import cats.effect.kernel.{Resource, Sync}
import cats.effect.std.Dispatcher
import com.nimbusds.jose.util.DefaultResourceRetriever
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod
import io.circe.{Json, parser}
import io.circe.syntax.*
import io.alrelin.admin.repository.UserRepository
import io.alrelin.authenticator.adapter.{
  CallbackService,
  AlrelinOidcMetadataResolver,
  AlrelinUrlResolver,
  DefaultHttpActionAdapter,
  Http4sCacheSessionStore,
  Http4sFrameworkParameters,
  Http4sSecurityAdapter,
  Http4sWebContext,
  SessionCacheStore
}
import io.alrelin.authenticator.config.{
  AccessTokenConfig,
  AuthenticationConfig,
  JwtConfig,
  LdapConfig,
  OidcProvider,
  ProxyConfig,
  SSLConfig
}
import io.alrelin.authenticator.plugin.*
import io.alrelin.core.service.password.PasswordHashingService
import org.http4s.circe.jsonEncoder
import org.http4s.dsl.io.Ok
import org.http4s.{Request, Response, Uri}
import org.pac4j.core.client.Clients
import org.pac4j.core.config.Config
import org.pac4j.core.context.{WebContext, WebContextFactory}
import org.pac4j.core.context.session.{SessionStore, SessionStoreFactory}
import org.pac4j.core.credentials.Credentials
import org.pac4j.core.credentials.extractor.CredentialsExtractor
import org.pac4j.core.engine.DefaultLogoutLogic
import org.pac4j.core.profile.factory.ProfileManagerFactory
import org.pac4j.http.client.direct.DirectFormClient
import org.pac4j.oidc.client.OidcClient
import org.pac4j.oidc.config.OidcConfiguration
import zio.interop.catz.*
import zio.{Runtime, Scope, Task, UIO, ZIO, ZLayer}

import java.net.{InetSocketAddress, Proxy}
import java.util.Optional
import scala.jdk.OptionConverters.RichOption

/**
 * Every operation yields a complete http4s response rather than a domain value, so status codes,
 * redirects and cookies are decided inside the implementation.
 */
trait AuthenticationService:
  def login(forceLogout: Boolean, clientId: Option[String], req: Request[Task]): Task[Response[Task]]
  def logout(req: Request[Task]): Task[Response[Task]]
  def callback(req: Request[Task]): Task[Response[Task]]
  def publicJwks: Task[Response[Task]]
  def testLdapConfiguration(config: LdapConfig, sslConfig: Option[SSLConfig], user: String, password: String): Task[Response[Task]]
  def ssoEnable: UIO[Boolean]

object AuthenticationService:

  /**
   * Delegates to Http4sAuthenticationService.liveZIO; the Scope in the environment bounds the
   * dispatcher's lifetime, so the service is usable only while that scope is open.
   */
  def live: ZLayer[
    NotificationService
      & AuthenticationConfig
      & Scope
      & RefreshTokenService
      & SessionCacheStore
      & UserRepository
      & PasswordHashingService,
    Throwable,
    AuthenticationService
  ] = ZLayer(Http4sAuthenticationService.liveZIO)

/**
 * isSsoEnabled is computed once when the pac4j Config is built and never recomputed;
 * enableOauth2Logout becomes pac4j's central-logout flag in logout.
 */
class Http4sAuthenticationService(
    host: Option[Uri],
    notifier: NotificationService,
    refreshTokenService: RefreshTokenService,
    jwtConfig: JwtConfig,
    accessTokenConfig: AccessTokenConfig,
    config: Config,
    isSsoEnabled: Boolean,
    enableOauth2Logout: Boolean
) extends AuthenticationService:
  private val callbackService         = new CallbackService[Task](config)
  /**
   * This adapter is the second argument to pac4j's security logic in login, i.e. the handler that
   * builds the response once access is granted.
   */
  private val http4sSecurityAdapter   = Http4sSecurityAdapter(jwtConfig, accessTokenConfig, refreshTokenService, notifier)
  def login(forceLogout: Boolean, clientId: Option[String], req: Request[Task]): Task[Response[Task]] =
    val securityLogic = new org.pac4j.core.engine.DefaultSecurityLogic()
    // With forceLogout, logout runs first; its response is discarded and any failure is only
    // logged, so login still proceeds. pac4j returns an untyped value that is here the Task built
    // by the adapters, so it is cast and flattened to actually run it. A null clientId makes pac4j
    // use the default security clients, which makePac4jConfig sets to the OIDC client names;
    // Some("form") selects only the form client. Null authorizers and matchers leave pac4j's
    // defaults.
    logout(req).when(forceLogout).ignoreLogged *>
      Sync[Task]
        .blocking(
          securityLogic
            .perform(
              config,
              http4sSecurityAdapter,
              clientId.orNull,
              null,
              null,
              Http4sFrameworkParameters(req)
            )
            .asInstanceOf[Task[Response[Task]]]
        )
        .flatten

  def logout(req: Request[Task]): Task[Response[Task]] =
    val logoutLogic = new DefaultLogoutLogic()
    // Arguments are: default redirect URL (the platform host derived from the configured host and
    // the request), no logout URL pattern, local logout, session destruction, and central logout
    // only when enableOauth2Logout is set.
    Sync[Task]
      .blocking(
        logoutLogic
          .perform(
            config,
            Http4sWebContext.getAlrelinPlatformHost(host)(req).toString,
            null,
            true,
            true,
            enableOauth2Logout,
            Http4sFrameworkParameters(req)
          )
          .asInstanceOf[Task[Response[Task]]]
      )
      .flatten

  /**
   * Handled entirely by CallbackService, which shares this instance's pac4j Config.
   */
  def callback(req: Request[Task]): Task[Response[Task]] = callbackService.callback(req)

  def publicJwks: Task[Response[Task]] =
    for
      // The public key is wrapped as {"keys":[jwk]}, the JWK Set shape clients fetch to verify
      // tokens signed with this key pair.
      jwk <- Sync[Task].blocking(JwtUtils.publicJwk(jwtConfig.rsaPrivateKey, jwtConfig.rsaPublicKey, jwtConfig.keyId))
    yield Response[Task](status = Ok).withEntity(Json.obj("keys" -> Json.arr(jwk)))

  /**
   * The `config` parameter shadows the pac4j Config field. A fresh authenticator is built from the
   * submitted settings rather than the configured ones, and any build or bind failure fails the
   * Task instead of producing a non-200 response.
   */
  def testLdapConfiguration(
      config: LdapConfig,
      sslConfig: Option[SSLConfig],
      user: String,
      password: String
  ): Task[Response[Task]] =
    for
      (ldapAuthenticator, connectionFactory) <- LdapAuthenticatorBuilder.build(config, sslConfig)
      // The LDAP bind and group lookup are network I/O, hence the blocking pool; the configured
      // groups are passed along for the lookup.
      profile <- Sync[Task].blocking(AlrelinLdapAuthenticator.connect(user, password, ldapAuthenticator, config.groups, connectionFactory))
    yield Response[Task](status = Ok).withEntity(
      // Pac4j profiles don't have circe encoders.
      // Write custom encoders if more granular details are needed
      profile.asJson
    )

  /**
   * Returns the flag captured at construction; it reflects configuration, not whether any provider
   * is reachable.
   */
  override def ssoEnable: UIO[Boolean] = ZIO.succeed(isSsoEnabled)

object Http4sAuthenticationService:

  def live: ZLayer[
    NotificationService
      & AuthenticationConfig
      & RefreshTokenService
      & SessionCacheStore
      & Scope
      & UserRepository
      & PasswordHashingService,
    Throwable,
    Http4sAuthenticationService
  ] =
    ZLayer(liveZIO)

  def liveZIO: ZIO[
    NotificationService
      & AuthenticationConfig
      & RefreshTokenService
      & SessionCacheStore
      & Scope
      & UserRepository
      & PasswordHashingService,
    Throwable,
    Http4sAuthenticationService
  ] =
    // The captured runtime is handed down to the local-user authenticator used inside the form
    // client.
    for
      notificationService    <- ZIO.service[NotificationService]
      refreshTokenService    <- ZIO.service[RefreshTokenService]
      config                 <- ZIO.service[AuthenticationConfig]
      store                  <- ZIO.service[SessionCacheStore]
      userRepository         <- ZIO.service[UserRepository]
      passwordHashingService <- ZIO.service[PasswordHashingService]
      runtime                <- ZIO.runtime[Any]
      h                      <- make(notificationService, refreshTokenService, store, config, userRepository, passwordHashingService, runtime)
    yield h

  /**
   * Dispatcher.parallel is a cats Resource. The config Task is lifted into a Resource with a no-op
   * release so both compose, and toScopedZIO ties the dispatcher's shutdown to the caller's Scope.
   */
  def make(
      notifier: NotificationService,
      refreshTokenService: RefreshTokenService,
      sessionStore: SessionCacheStore,
      authConfig: AuthenticationConfig,
      userRepository: UserRepository,
      passwordHashingService: PasswordHashingService,
      runtime: Runtime[Any]
  ): ZIO[Scope, Throwable, Http4sAuthenticationService] =
    (for
      dispatcher           <- Dispatcher.parallel[Task]
      (conf, isSsoEnabled) <- Resource.make(
        makePac4jConfig(dispatcher, authConfig, sessionStore, userRepository, passwordHashingService, runtime)
      )(_ => ZIO.unit)
      authService           = new Http4sAuthenticationService(
        authConfig.host,
        notifier,
        refreshTokenService,
        authConfig.jwt,
        authConfig.accessToken,
        conf,
        isSsoEnabled,
        authConfig.enableOauth2Logout
      )
    yield authService).toScopedZIO

  private def makePac4jConfig(
      dispatcher: Dispatcher[Task],
      authConfig: AuthenticationConfig,
      sessionStore: SessionCacheStore,
      userRepository: UserRepository,
      passwordHashingService: PasswordHashingService,
      runtime: Runtime[Any]
  ): Task[(Config, Boolean)] =
    for
      // The form client is always built, even with no LDAP configs, so local-user login is always
      // available.
      formClient  <- makeFormClient(authConfig.ldap, authConfig.ssl, userRepository, passwordHashingService, runtime)
      // Every provider's client map is flattened into (name, config) pairs. When oidc is absent or
      // has enabled = false, `when` yields None and the list is empty.
      oidcClients <- ZIO
                       .foreach(authConfig.oidc.toList.map(_.clients.toList).flatten) { case (name, oidcConf) =>
                         makeOidcClient(
                           name,
                           oidcConf.claimsMapping.rolesClaim,
                           oidcConf.claimsMapping.usernameClaim,
                           authConfig.proxy,
                           oidcConf,
                           authConfig.ssl
                         )
                       }.when(authConfig.oidc.map(_.enabled).getOrElse(false))
                       .someOrElse(List.empty)
      // The form client comes first, followed by the OIDC clients in iteration order.
      clients      = new Clients((formClient :: oidcClients)*)
      // Session lifetime is the refresh-token expiry when set, else the access-token expiry; for
      // example, refresh None and access 3600 give Some(3600).
      store        = Http4sCacheSessionStore[Task](
                Some(authConfig.refreshToken.expirationInSeconds.getOrElse(authConfig.accessToken.expirationInSeconds).toInt),
                httpOnly = true,
                cache = sessionStore
              )
      actionAdapter = new DefaultHttpActionAdapter[Task]
    yield
      // GET /oauth/login names no client: the OIDC clients are the ones it offers.
      clients.setDefaultSecurityClients(oidcClients.map(_.getName).mkString(","))
      val config = new Config(clients)
      config.setHttpActionAdapter(actionAdapter)
      // pac4j asks for a new web context on each call. The cast holds because login and logout
      // always pass Http4sFrameworkParameters; the dispatcher and the shared store are handed to
      // the context together with the request.
      config.setWebContextFactory(new WebContextFactory:
        override def newContext(parameters: org.pac4j.core.context.FrameworkParameters): WebContext =
          val params = parameters.asInstanceOf[Http4sFrameworkParameters[Task]]
          Http4sWebContext.withDispatcherInstance(
            dispatcher,
            store,
            authConfig.host,
            authConfig.oidcEnableForceLogout,
            params.request
          )
      )
      // The same store instance is returned for every request and the parameters are ignored, so
      // all sessions live in the one SessionCacheStore.
      config.setSessionStoreFactory(new SessionStoreFactory:
        override def newSessionStore(parameters: org.pac4j.core.context.FrameworkParameters): SessionStore = store
      )
      config.setProfileManagerFactory(ProfileManagerFactory.DEFAULT)
      // True if any OIDC client was built or any LDAP config exists; a setup with only local users
      // yields false.
      val isSsoEnabled = oidcClients.nonEmpty || authConfig.ldap.nonEmpty
      (config, isSsoEnabled)

  private def makeFormClient(
      ldapConfigs: Map[String, LdapConfig],
      sslConfig: Option[SSLConfig],
      userRepository: UserRepository,
      passwordHashingService: PasswordHashingService,
      runtime: Runtime[Any]
  ): Task[DirectFormClient] =
    for
      // Each LDAP config becomes an authenticator keyed by its config name; if any one fails to
      // build, the whole pac4j config fails.
      ldapAuthenticators          <- ZIO.foreach(ldapConfigs.toList) { case (name, ldapConf) =>
                                       AlrelinLdapAuthenticator.make(ldapConf, sslConfig).map(name -> _)
                                     }.map(_.toMap)
      localUserAuthenticator       = AlrelinLocalUserAuthenticator(userRepository, passwordHashingService, runtime)
      // Combines local-user checking with the named LDAP authenticators behind the single form
      // client.
      alrelinFormAuthenticator   = AlrelinFormAuthenticator(localUserAuthenticator, ldapAuthenticators)
      // Body parse failures, a missing field or a non-string field all yield an empty Optional, so
      // pac4j sees no credentials. For example, {"username":"a","password":"b"} yields
      // UsernamePasswordCredentials("a","b").
      directFormClient            <- ZIO.attemptBlocking {
                                       val cli = new DirectFormClient
                                       cli.setAuthenticator(alrelinFormAuthenticator)
                                       // Reads the username and password from a JSON request body
                                       cli.setCredentialsExtractor(new CredentialsExtractor:
                                         override def extract(ctx: org.pac4j.core.context.CallContext): Optional[Credentials] =
                                           parser
                                             .parse(ctx.webContext().getRequestContent)
                                             .flatMap { json =>
                                               for
                                                 username <- json.hcursor.get[String]("username")
                                                 password <- json.hcursor.get[String]("password")
                                               yield (new org.pac4j.core.credentials.UsernamePasswordCredentials(username, password): Credentials)
                                             }
                                             .toOption
                                             .toJava
                                       )
                                       // "form" is the clientId value that login must receive to
                                       // select this client.
                                       cli.setName("form")
                                       cli
                                     }
    yield directFormClient

  private def makeOidcClient(
      name: String,
      rolesClaim: String,
      usernameClaim: String,
      proxyConfig: Option[ProxyConfig],
      oidcConfig: OidcProvider,
      sslConfig: Option[SSLConfig]
  ): Task[OidcClient] =
    (ZIO
      .attemptBlocking {
        // The SSL settings are stored on the AuthenticatorSslFactory companion before the
        // no-argument factory instance is created below, since that instance has no other input.
        AuthenticatorSslFactory.staticRefSslConfig = sslConfig
        val config = new OidcConfiguration

        config.setSslSocketFactory(new AuthenticatorSslFactoryImpl)
        config.setClientId(oidcConfig.clientId)
        config.setSecret(oidcConfig.clientSecret)
        oidcConfig.openid.foreach(openId => {
          val metadataDocument           =
            openId.metadataDocumentUrl.getOrElse(s"${openId.issuer.stripSuffix("/")}/.well-known/openid-configuration")
          val metadataDocumentWithScheme =
            if !metadataDocument.startsWith("http") then s"https://$metadataDocument" else metadataDocument

          config.setDiscoveryURI(metadataDocumentWithScheme)
        })

        // The client secret is sent with HTTP Basic authentication at the token endpoint.
        config.setClientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
        config.setAllowUnsignedIdTokens(oidcConfig.allowUnsignedIdTokens)
        oidcConfig.preferredJwsAlgorithm.foreach(alg => { config.setPreferredJwsAlgorithm(alg) })

        // Scopes are space-joined, e.g. List("openid","email") gives "openid email"; an empty list
        // leaves pac4j's default scope.
        if oidcConfig.scopes.nonEmpty then
          config.setScope(oidcConfig.scopes.mkString(" "))

        // With a proxy, both the resource retriever and the metadata resolver fetch through an
        // HTTP proxy at the configured host and port; otherwise the resolver receives None.
        proxyConfig match
          case Some(proxyConf) =>
            val resourceRetriever = new DefaultResourceRetriever
            val p                 = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConf.host, proxyConf.port))
            resourceRetriever.setProxy(p)
            config.setResourceRetriever(resourceRetriever)
            config.setOpMetadataResolver(AlrelinOidcMetadataResolver(config, Some(p)))
          case None            => config.setOpMetadataResolver(AlrelinOidcMetadataResolver(config, None))

        val cli = new OidcClient(config)
        cli.setName(name)
        // Maps the configured roles and username claims onto the profile, with the provider's
        // clientId also supplied.
        cli.addAuthorizationGenerator(new ConfiguredAuthorizationGenerator(rolesClaim, usernameClaim, oidcConfig.clientId))
        // The base callback URL gets the client's config name appended as a path segment, e.g. a
        // client named "corp" calls back on "/oauth/callback/corp".
        cli.setUrlResolver(AlrelinUrlResolver)
        // The callbackUrl is mandatory
        cli.setCallbackUrl("/oauth/callback")
        // The callbackUrl is parameterized with the client name (the name of the oidc client in our config, and not the `clientId`)
        cli.setCallbackUrlResolver(new org.pac4j.core.http.callback.PathParameterCallbackUrlResolver())
        // After the blocking build, the discovery URI is logged; it prints as null when no openid
        // section was given.
        cli
      })
      .tap(cli => ZIO.logInfo(s"Discovery URI for OIDC client $name: ${cli.getConfiguration.getDiscoveryURI}"))
