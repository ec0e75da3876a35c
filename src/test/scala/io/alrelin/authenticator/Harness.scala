/*
 * Builds the pieces the route tests share, once per JVM and on first use: an in-memory LDAP
 * directory and a mock OAuth2 provider on loopback ports, a config aimed at them, an emptied
 * database, the built service environment and the HTTP app. Each lazy val forces the ones it
 * reads, so touching app starts the whole chain in dependency order. The helpers run ZIO tasks
 * synchronously, send requests through the app and read redirects and the session cookie from
 * responses.
 */
package io.alrelin.authenticator

import com.unboundid.ldap.listener.{InMemoryDirectoryServer, InMemoryDirectoryServerConfig, InMemoryListenerConfig}
import io.alrelin.admin.repository.Database
import io.alrelin.config.input.ConsoleConfig
import no.nav.security.mock.oauth2.{MockOAuth2Server, OAuth2Config}
import org.http4s.{HttpApp, Request, Response, Uri}
import zio.interop.catz.*
import zio.{Runtime, Scope, Task, Unsafe, ZEnvironment, ZIO}

import java.net.InetAddress
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}

/**
 * The program as its start joins it (Main.layer, AuthenticatorServer.endpoints), over the
 * PostgreSQL of DATABASE_URL and in-process stand-ins loaded from stubs/. Lazy, so that no fiber
 * waits on this object's initialization.
 */
object Harness {

  /**
   * Blocks on the default runtime until the task ends; a failure is rethrown as a FiberFailure, so
   * a failing step fails the calling test.
   */
  def run[A](task: Task[A]): A = Unsafe.unsafe(implicit u => Runtime.default.unsafe.run(task).getOrThrowFiberFailure())

  lazy val ldap: InMemoryDirectoryServer = {
    val config = new InMemoryDirectoryServerConfig("dc=alrelin,dc=test")
    config.addAdditionalBindCredentials("cn=manager,dc=alrelin,dc=test", "manager-secret")
    // Port 0 lets the OS choose a free port; consoleConfig reads the chosen one back with
    // getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress, 0, null))
    val server = new InMemoryDirectoryServer(config)
    // The true flag clears the directory before the LDIF entries are added.
    server.importFromLDIF(true, "stubs/users.ldif")
    server.startListening()
    server
  }

  lazy val oidc: MockOAuth2Server = {
    val server = new MockOAuth2Server(OAuth2Config.Companion.fromJson(Files.readString(Path.of("stubs/oidc.json"))))
    // Port 0 again; the real port is read from baseUrl when the issuer URL is built.
    server.start(InetAddress.getLoopbackAddress, 0)
    server
  }

  lazy val example: ConsoleConfig = run(ConsoleConfig.load("src/main/resources/example.conf"))

  /**
   * The example config, pointed at the stand-ins, with oidcEnableForceLogout on.
   */
  lazy val consoleConfig: ConsoleConfig = {
    // Throws if the example config has no sso section, since both the LDAP and the OIDC edits
    // below need it.
    val sso = example.sso.get
    example.copy(
      database = example.database.copy(url = sys.env.getOrElse("DATABASE_URL", example.database.url)),
      auth = example.auth.map(_.copy(oidcEnableForceLogout = true)),
      sso = Some(
        sso.copy(
          ldap = sso.ldap.map(_.copy(server = s"ldap://127.0.0.1:${ldap.getListenPort}")),
          oauth2 = sso.oauth2.map(_.copy(openid = Some(ConsoleConfig.OpenId(s"http://127.0.0.1:${oidc.baseUrl().port()}/default", None))))
        )
      )
    )
  }

  /**
   * CASCADE also empties tables that reference these, so a run starts with no users, tokens or
   * sessions; the truncate runs on the database that openDatabase returns.
   */
  lazy val db: Database = run(
    Main.openDatabase(consoleConfig.database)
      .tap(_.execute("TRUNCATE users, groups, application_groups, audit_log, refresh_tokens, session_values CASCADE"))
  )

  /**
   * The scope is made here and never closed, so resources acquired by the layer live for the rest
   * of the JVM.
   */
  lazy val environment: ZEnvironment[AuthenticationService & config.AuthenticationConfig & RefreshTokenService & RefreshTokenStore] =
    db // the schema and the emptied tables come first
    run(Scope.make.flatMap(scope => Main.layer.build.provideEnvironment(ZEnvironment(consoleConfig).add[Scope](scope))))

  /**
   * Requests that match no route answer 404 through orNotFound.
   */
  lazy val app: HttpApp[Task] = run(AuthenticatorServer.endpoints[AuthenticatorServer.Env].provideEnvironment(environment)).orNotFound

  /**
   * Drains the body into a string inside the same task, so the pair can be asserted on after run
   * returns.
   */
  def send(request: Request[Task]): (Response[Task], String) =
    run(app.run(request).flatMap(r => r.bodyText.compile.string.map(r -> _)))

  /**
   * Redirects are not followed, so provider gets the provider's own Location header and does not
   * land on the app's callback.
   */
  private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()

  /**
   * Where the provider sends the browser back to.
   */
  def provider(location: String): String =
    // A plain GET to the provider's authorize URL; its Location, the app's callback, is then
    // requested against the app. Throws if there is no Location header.
    http.send(HttpRequest.newBuilder(java.net.URI.create(location)).build(), HttpResponse.BodyHandlers.discarding())
      .headers().firstValue("Location").get()

  /**
   * Throws if the response carries no Location header.
   */
  def location(response: Response[Task]): Uri = response.headers.get[org.http4s.headers.Location].get.uri

  /**
   * Content of the pac4jSessionId cookie the response sets, or None when it sets none.
   */
  def sessionCookie(response: Response[Task]): Option[String] = response.cookies.find(_.name == "pac4jSessionId").map(_.content)
}
