/*
 * Checks the authenticator's building blocks outside HTTP: the LDAP trust-manager choice, the
 * in-memory local-user authenticator, the refresh-token and session caches, and the session syntax
 * on requests and responses. It also covers role extraction from OIDC profiles, the order of the
 * form authenticators, config mapping, OIDC claim export and session renewal. Most tests build
 * their objects directly and take only run and example from Harness, so they need no database,
 * LDAP server or provider.
 */
package io.alrelin.authenticator

import com.github.benmanes.caffeine.cache.Ticker
import com.nimbusds.oauth2.sdk.token.BearerAccessToken
import io.alrelin.authenticator.Harness.{example, run}
import io.alrelin.authenticator.adapter.{Http4sCacheSessionStore, Http4sWebContext, InMemorySessionCacheStore, Session, SessionCacheStore}
import io.alrelin.authenticator.adapter.SessionSyntax.*
import io.alrelin.authenticator.config.*
import io.alrelin.authenticator.config.LocalUserConfig.LocalUser
import io.alrelin.authenticator.plugin.*
import io.alrelin.core.domain.values.Email
import io.circe.Json
import org.http4s.{Request, Response}
import org.ldaptive.ssl.{AllowAnyTrustManager, DefaultTrustManager}
import org.pac4j.core.context.CallContext
import org.pac4j.core.credentials.{Credentials, UsernamePasswordCredentials}
import org.pac4j.core.exception.{AccountNotFoundException, BadCredentialsException}
import org.pac4j.oidc.profile.OidcProfile
import pdi.jwt.{JwtAlgorithm, JwtCirce, JwtClaim, JwtHeader}
import zio.{Task, ZIO, ZLayer}

import java.security.cert.{CertificateFactory, X509Certificate}
import java.util.Optional
import java.util.concurrent.TimeUnit
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters.*

/**
 * The public library calls (in-memory authenticator, stores, session syntax), then the rules the routes rest on.
 */
class RulesSuite extends munit.FunSuite {

  /**
   * Shared by the form-authenticator test, where the stub authenticators only hand these
   * credentials back.
   */
  private val creds = new UsernamePasswordCredentials("user", "password")

  test("AuthenticatorSslFactory.buildTrustManager: trust-all wins, PEM certificates are trusted beside the default store, else the default") {
    // The PEM text and the parsed certificate come from the same resource, so a trust manager
    // built from that text must accept the certificate.
    val pem  = new String(getClass.getResourceAsStream("/trusted.pem").readAllBytes())
    val cert = CertificateFactory.getInstance("X.509").generateCertificate(getClass.getResourceAsStream("/trusted.pem")).asInstanceOf[X509Certificate]
    // Trust-all wins even when a PEM is also given.
    assert(AuthenticatorSslFactory.buildTrustManager(Some(SSLConfig(unsafeTrustAll = true, Some(pem)))).isInstanceOf[AllowAnyTrustManager])
    // Passes only if checkServerTrusted returns without throwing.
    AuthenticatorSslFactory.buildTrustManager(Some(SSLConfig(unsafeTrustAll = false, Some(pem)))).checkServerTrusted(Array(cert), "RSA")
    // With no PEM, the default store must reject the test certificate, so checkServerTrusted
    // throws.
    for (config <- List(None, Some(SSLConfig(unsafeTrustAll = false, None)))) {
      val manager = AuthenticatorSslFactory.buildTrustManager(config)
      assert(manager.isInstanceOf[DefaultTrustManager])
      intercept[Exception](manager.checkServerTrusted(Array(cert), "RSA"))
    }
  }

  test("AlrelinInMemoryAuthenticator: the right password gives the user's groups; a wrong one or an unknown user throws") {
    val authenticator = AlrelinInMemoryAuthenticator(LocalUserConfig(List(LocalUser(Email("eve@alrelin.test"), "eve-secret", Set("ops")))))
    val credentials   = new UsernamePasswordCredentials("eve@alrelin.test", "eve-secret")
    // validate puts a profile on the credentials it is given; a null context is enough for this
    // authenticator.
    authenticator.validate(null, credentials)
    assertEquals(credentials.getUserProfile.asInstanceOf[AlrelinUserProfile.InMemoryProfile].groups, Set("ops"))
    // A wrong password and an unknown user throw different exceptions.
    intercept[BadCredentialsException](authenticator.validate(null, new UsernamePasswordCredentials("eve@alrelin.test", "wrong")))
    intercept[AccountNotFoundException](authenticator.validate(null, new UsernamePasswordCredentials("nobody", "eve-secret")))
  }

  test("in-memory stores: a refresh token expires a fixed time after it was written; sessions keep their values per key") {
    // The cache reads time through this ticker, so time moves only when the test sets nanos.
    var nanos  = 0L
    val ticker = new Ticker { def read(): Long = nanos }
    // Refresh tokens expire 60 seconds after they are written.
    val config = AuthenticationConfig.empty.copy(refreshToken = RefreshTokenConfig(enabled = true, Some(60)))
    // inMemoryWithTicker takes the ticker from the environment, which lets the test move the
    // clock.
    val store  = run(ZIO.service[RefreshTokenStore].provide(ZLayer.succeed(config), ZLayer.succeed(ticker), RefreshTokenStore.inMemoryWithTicker))
    val user   = User("eve", "eve@alrelin.test", Email("eve@alrelin.test"), Set.empty, Map.empty)
    run(store.set(RefreshToken("t"), user))
    // At 59 s the token is still inside its 60 s life; at 61 s it is gone.
    nanos = TimeUnit.SECONDS.toNanos(59)
    assertEquals(run(store.get(RefreshToken("t"))), Some(user))
    nanos = TimeUnit.SECONDS.toNanos(61)
    assertEquals(run(store.get(RefreshToken("t"))), None)

    val sessions = run(ZIO.service[SessionCacheStore].provide(SessionCacheStore.inMemory))
    // Writing null for a key removes it: a=1 and b=2, then a is removed, which leaves only b.
    run(sessions.updateValue("s", "a", "1") *> sessions.updateValue("s", "b", "2") *> sessions.updateValue("s", "a", null))
    assertEquals(run(sessions.get("s")), Some(Map[String, AnyRef]("b" -> "2")))
    // An unknown session id gives None.
    assertEquals(run(sessions.getValue("other", "b")), None)
  }

  test("SessionSyntax reads the request's session and chains the edits of a response") {
    val session = Json.obj("n" -> Json.fromInt(1))
    // session reads the JSON stored in the request attribute.
    assertEquals(Request[Task]().withAttribute(Session.requestAttr, session).session, Some(session))
    // The edits chain: the merge adds a, then n is removed, so {n:1} becomes {a:true}.
    val response = Response[Task]().modifySession(_.deepMerge(Json.obj("a" -> Json.True))).modifySession(_.mapObject(_.remove("n")))
    // The response attribute holds a function from the current session to the new one, applied
    // here to the request's session.
    assertEquals(response.attributes.lookup(Session.responseAttr).get(Some(session)), Some(Json.obj("a" -> Json.True)))
    // After clearSession the function gives None for any input.
    assertEquals(response.clearSession.attributes.lookup(Session.responseAttr).get(Some(session)), None)
  }

  test("ConfiguredAuthorizationGenerator: roles from JSON-array strings, lists, realm_access and resource_access") {
    // A string holding a JSON array is split into its items, and a plain string is a single role.
    assertEquals(ConfiguredAuthorizationGenerator.parseRoles("""["a","b"]"""), List("a", "b"))
    assertEquals(ConfiguredAuthorizationGenerator.parseRoles("a"), List("a"))
    assertEquals(ConfiguredAuthorizationGenerator.parseRoles(List("""["a","b"]""", "c").asJava), List("a", "b"))
    assertEquals(ConfiguredAuthorizationGenerator.parseRoles(List("a", "c").asJava), List("a", "c"))
    val key     = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate
    // resource_access holds roles per client, and the generator below is built for client app, so
    // other's roles are ignored.
    val access  = """{"realm_access":{"roles":["realm"]},"resource_access":{"app":{"roles":["client"]},"other":{"roles":["no"]}}}"""
    val profile = new OidcProfile()
    profile.addAttribute("groups", List("g").asJava)
    profile.addAttribute("login", "carol")
    // A fresh key signs the access token that carries the realm and client roles.
    profile.setAccessToken(new BearerAccessToken(JwtCirce.encode(JwtHeader(JwtAlgorithm.RS256), JwtClaim(access), key)))
    // Arguments: the roles claim, the username claim and the client id; generate adds the roles
    // and copies login into username.
    new ConfiguredAuthorizationGenerator("groups", "login", "app").generate(null, profile)
    // g comes from groups, realm from realm_access and client from resource_access.app.
    assertEquals(profile.getRoles.asScala.toSet, Set("g", "realm", "client"))
    assertEquals(profile.getAttribute("username"), "carol")
  }

  test("AlrelinFormAuthenticator: local users first, then each LDAP; the last answer decides between no credentials and an error") {
    val calls = ListBuffer.empty[String]
    // Records the call order, then returns or throws the by-name result.
    def answer(name: String, result: => Optional[Credentials]): Optional[Credentials] = { calls += name; result }
    // Built with null constructor arguments; validate is overridden to record the call and give
    // the chosen answer.
    def local(result: => Optional[Credentials]) = new AlrelinLocalUserAuthenticator(null, null, null) {
      override def validate(ctx: CallContext, c: Credentials): Optional[Credentials] = answer("local", result)
    }
    def ldap(name: String, result: => Optional[Credentials]) = name -> new AlrelinLdapAuthenticator(null, null, null) {
      override def validate(ctx: CallContext, c: Credentials): Optional[Credentials] = answer(name, result)
    }
    // Throws at each use; the by-name parameters delay this until a stub is called.
    def fail = throw new BadCredentialsException("no")
    // A local success ends the chain, so no LDAP authenticator is asked.
    assertEquals(AlrelinFormAuthenticator(local(Optional.of(creds)), Map(ldap("l1", fail))).validate(null, creds), Optional.of[Credentials](creds))
    assertEquals(calls.toList, List("local"))
    calls.clear()
    // Local throws, l1 finds nothing and l2 succeeds, so all three are called in that order.
    val found = AlrelinFormAuthenticator(local(fail), Map(ldap("l1", Optional.empty()), ldap("l2", Optional.of(creds)))).validate(null, creds)
    assertEquals((found, calls.toList), (Optional.of[Credentials](creds), List("local", "l1", "l2")))
    // When the last LDAP answers empty, the result is empty even though local threw.
    assertEquals(AlrelinFormAuthenticator(local(fail), Map(ldap("l1", Optional.empty()))).validate(null, creds), Optional.empty[Credentials]())
    // When the last one throws, its exception propagates even though local answered empty.
    intercept[BadCredentialsException](AlrelinFormAuthenticator(local(Optional.empty()), Map(ldap("l1", fail))).validate(null, creds))
  }

  test("AuthenticationConfig.fromConsoleConfig: defaults without auth and sso, and the sso settings") {
    // With no auth and no sso section, every setting takes its default.
    val bare = AuthenticationConfig.fromConsoleConfig(example.copy(auth = None, sso = None))
    assertEquals(bare.refreshToken, RefreshTokenConfig(enabled = true, Some(AuthenticationConfig.defaultSessionLifetime)))
    assertEquals(bare.accessToken.expirationInSeconds, AuthenticationConfig.defaultIdleTimeout)
    assertEquals((bare.oidc, bare.ssl, bare.ldap, bare.oidcEnableForceLogout, bare.enableOauth2Logout), (None, None, Map.empty, false, true))
    // Only enableOauth2Logout is turned off, which shows that it is read from the sso section.
    val full = AuthenticationConfig.fromConsoleConfig(example.copy(sso = example.sso.map(_.copy(enableOauth2Logout = false))))
    assertEquals(full.host.map(_.renderString), Some("http://127.0.0.1:8080"))
    // Values from the example config: 86400 s for refresh tokens and 3600 s for access tokens.
    assertEquals((full.refreshToken.expirationInSeconds, full.accessToken.expirationInSeconds), (Some(86400L), 3600L))
    assertEquals(full.ldap("local-ldap").search.searchFilter, "(uid={0})")
    assertEquals(full.oidc.get.clients("mock").claimsMapping, ClaimsMapping("roles", "username"))
    assertEquals((full.enableOauth2Logout, full.jwt.keyId), (false, io.alrelin.config.JWK_KID))
  }

  test("OidcProfile: configured claims present on the profile, typed, nulls dropped, other values as text") {
    val profile = new OidcProfile()
    profile.addAttribute("name", "Carol")
    profile.addAttribute("email_verified", true)
    profile.addAttribute("age", 42)
    profile.addAttribute("groups", List("a").asJava)
    profile.addAttribute("email", "carol@alrelin.test")
    // locale is requested but missing, so it is left out; the list is exported as its text form
    // [a].
    val claims = AlrelinUserProfile.OidcProfile(profile).getOidcClaims(JwtConfig("", "", "", "", includeClaims = List("name", "email_verified", "age", "groups", "locale")))
    assertEquals(claims, Map("name" -> Json.fromString("Carol"), "email_verified" -> Json.True, "age" -> Json.fromInt(42), "groups" -> Json.fromString("[a]")))
  }

  test("Http4sCacheSessionStore: renewing keeps the data under a new id, destroying drops it and clears the cookie") {
    val cache   = new InMemorySessionCacheStore
    val store   = new Http4sCacheSessionStore[Task](cache = cache)
    // The context reads and writes the session through the store, and the first set creates the
    // session id.
    val context = new Http4sWebContext[Task](Request[Task](), store, None, false, () => "")
    store.set(context, "k", "v")
    val first = store.getSessionId(context, false).get
    // Renewal moves the data to a new id and deletes the old cache entry.
    assert(store.renewSession(context))
    val second = store.getSessionId(context, false).get
    assertNotEquals(first, second)
    assertEquals(store.get(context, "k"), Optional.of[AnyRef]("v"))
    assertEquals(run(cache.get(first)), None)
    assert(store.destroySession(context))
    // Destroying adds a pac4jSessionId cookie with max-age 0, which expires it in the browser.
    assertEquals(context.getResponseCookies.map(c => c.name -> c.maxAge), List("pac4jSessionId" -> Some(0L)))
    assertEquals(run(cache.get(second)), None)
  }
}
