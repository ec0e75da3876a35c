/*
 * Drives each HTTP route through Harness.app against the shared database, LDAP directory and mock
 * OIDC provider. It asserts on status codes, bodies, cookies, redirects and the rows written.
 * Small helpers build GET and POST requests, a JSON login body and single-integer SQL counts, and
 * oidcLogin walks the browser's redirect chain. The database is truncated only once, when
 * Harness.db is first forced, so rows one test inserts remain visible to later ones.
 */
package io.alrelin.authenticator

import at.favre.lib.crypto.bcrypt.BCrypt
import com.nimbusds.jose.jwk.{JWKSet, RSAKey}
import io.alrelin.authenticator.Harness.*
import io.alrelin.config.input.ConsoleConfig
import io.circe.Json
import io.circe.parser.parse
import org.http4s.implicits.*
import org.http4s.{Method, Request, Status, Uri}
import pdi.jwt.{JwtAlgorithm, JwtCirce, JwtClaim, JwtHeader}
import zio.Task

import java.nio.file.Files

/**
 * The start and each route (logins, OIDC flow, refresh, LDAP test), through the routes of the running program.
 */
class RoutesSuite extends munit.FunSuite {

  /**
   * When a session is given it goes out as the pac4jSessionId cookie; foldLeft over the Option
   * adds it at most once.
   */
  private def get(uri: Uri, session: Option[String] = None) =
    send(session.foldLeft(Request[Task](uri = uri))(_.addCookie("pac4jSessionId", _)))

  /**
   * The body is sent as a plain text entity holding the JSON.
   */
  private def post(uri: Uri, body: String) = send(Request[Task](Method.POST, uri).withEntity(body))

  /**
   * Puts username and password fields in the JSON body; the uri parameter lets the same helper hit
   * /api/login.
   */
  private def login(user: String, password: String, uri: Uri = uri"/login") =
    post(uri, Json.obj("username" -> Json.fromString(user), "password" -> Json.fromString(password)).noSpaces)

  /**
   * Throws if the body is not JSON, which fails the test.
   */
  private def json(body: String): Json = parse(body).toOption.get

  /**
   * Returns the integer in the first column of the first row; throws on an empty result.
   */
  private def count(sql: String, params: Matchable*): Int = run(db.query(sql, params*)(_.getInt(1))).head

  /**
   * The browser's OIDC flow: login route, provider, callback, back to the login route.
   */
  private def oidcLogin(path: String = "/oauth/login/mock", query: String = "") = {
    // The first GET must answer 302 towards the provider's authorize URL and may set the session
    // cookie that the callback request reuses.
    val (start, _) = get(Uri.unsafeFromString(s"$path$query"))
    assertEquals(start.status, Status.Found)
    // Requests the callback URL the provider returned, with the session opened by the first step
    // so the callback can match the flow.
    val (callback, _) = get(Uri.unsafeFromString(provider(location(start).renderString)), sessionCookie(start))
    // The callback redirects back to the same login path and marks it with logged=true.
    assertEquals(location(callback).path.renderString, path)
    assertEquals(location(callback).params.get("logged"), Some("true"))
    // The final request and the later logout use the cookie from the callback, not the one from
    // the start.
    val session = sessionCookie(callback)
    (get(location(callback), session)._1, session)
  }

  test("start: the example config loads, a value of the wrong type stops it, the schema holds the default organization") {
    assertEquals(example.port, 8080)
    // A temporary file whose port is text must make load fail instead of falling back to a
    // default.
    val bad = Files.createTempFile("bad", ".conf")
    Files.writeString(bad, "port = not-a-number")
    assert(run(ConsoleConfig.load(bad.toString).either).isLeft)
    // The default organization row must exist before any login has run.
    assertEquals(count("SELECT count(*) FROM organizations WHERE id = ?", io.alrelin.core.domain.organization.OrganizationId.defaultOrg.value), 1)
  }

  test("GET /sso_enable") {
    assertEquals(get(uri"/sso_enable")._2, "true")
  }

  test("GET /oauth-clients") {
    // The body is a JSON array of the configured OAuth client names, here only mock.
    assertEquals(json(get(uri"/oauth-clients")._2), Json.arr(Json.fromString("mock")))
  }

  test("POST /login of a database user: the access token verifies with the JWKS key; wrong, empty or missing password gives 401 and opens no session") {
    // Cost 4 keeps hashing fast; bcrypt's verifier reads the cost from the hash itself.
    val hash = BCrypt.withDefaults().hashToString(4, "dave-secret".toCharArray)
    run(db.update("INSERT INTO users (email, password) VALUES (?, ?)", "dave@alrelin.test", hash))
    val (response, body) = login("dave@alrelin.test", "dave-secret")
    assertEquals(response.status, Status.Ok)
    val claims = json(body)
    assertEquals(claims.hcursor.get[String]("email"), Right("dave@alrelin.test"))
    // Looks up the public key in the served JWKS by the configured key id, so the check shows that
    // the signing key and the published key agree.
    val key    = JWKSet.parse(get(uri"/.well-known/jwks.json")._2).getKeyByKeyId(io.alrelin.config.JWK_KID).asInstanceOf[RSAKey]
    // Allowing only RS512 means a token signed with any other algorithm fails to decode.
    val token  = JwtCirce.decode(claims.hcursor.get[String]("access_token").toOption.get, key.toRSAPublicKey, Seq(JwtAlgorithm.RS512))
    assertEquals(token.toOption.flatMap(_.subject), Some("dave@alrelin.test"))
    // an existing user with no organization is added to the default one
    assertEquals(count("SELECT count(*) FROM organization_members m JOIN users u ON u.id = m.user_id WHERE u.email = ?", "dave@alrelin.test"), 1)
    val (wrong, _) = login("dave@alrelin.test", "wrong")
    assertEquals(wrong.status, Status.Unauthorized)
    // reading the session of a request that has none opens no session
    assertEquals(sessionCookie(wrong), None)
    // An empty password and a body with no password field both answer 401.
    assertEquals(login("dave@alrelin.test", "")._1.status, Status.Unauthorized)
    assertEquals(post(uri"/login", """{"username":"dave@alrelin.test"}""")._1.status, Status.Unauthorized)
  }

  test("POST /login of an LDAP user: roles from the directory groups; a first login stores the user, its memberships, the login date and an audit row") {
    // Each row maps directory group names to an internal group through external_groups.
    run(db.update("INSERT INTO groups (name, external_groups) VALUES ('Admins', ?)", List("admins")))
    run(db.update("INSERT INTO application_groups (name, external_groups) VALUES ('Devs', ?)", List("developers", "other")))
    run(db.update("INSERT INTO groups (name, external_groups) VALUES ('Sales', ?)", List("sales")))
    val (response, body) = login("alice", "alice-secret")
    assertEquals(response.status, Status.Ok)
    // Roles are the directory group names themselves, admins and developers, not the internal
    // names; the user is not in sales.
    assertEquals(json(body).hcursor.get[Set[String]]("roles"), Right(Set("admins", "developers")))
    val alice = "alice@alrelin.test"
    // at the next login, memberships of groups that map no external group stay; one of Sales, mapped but not hers, goes
    for ((groups, members) <- List("groups" -> "group_members", "application_groups" -> "application_group_members"))
      // For each table, a CTE inserts a Reviewers group with no external mapping, returns its id
      // and makes the user a member.
      run(db.update(s"WITH g AS (INSERT INTO $groups (name) VALUES ('Reviewers') RETURNING id) INSERT INTO $members SELECT g.id, u.id FROM g, users u WHERE u.email = ?", alice))
    // Sales maps an external group this user lacks, so the next login must remove this membership.
    run(db.update("INSERT INTO group_members SELECT g.id, u.id FROM groups g, users u WHERE g.name = 'Sales' AND u.email = ?", alice))
    assertEquals(login("alice", "alice-secret")._1.status, Status.Ok)
    assertEquals(count("SELECT count(*) FROM users WHERE email = ? AND last_login_date IS NOT NULL", alice), 1)
    assertEquals(count("SELECT count(*) FROM organization_members m JOIN users u ON u.id = m.user_id WHERE u.email = ?", alice), 1)
    // Worked count after the second login: Admins kept by sync plus unmapped Reviewers gives 2,
    // and Sales is gone.
    assertEquals(count("SELECT count(*) FROM group_members m JOIN users u ON u.id = m.user_id WHERE u.email = ?", alice), 2)
    // Devs plus Reviewers gives 2 in the application tables as well.
    assertEquals(count("SELECT count(*) FROM application_group_members m JOIN users u ON u.id = m.user_id WHERE u.email = ?", alice), 2)
    // One login audit row for each successful login, so 2.
    assertEquals(count("SELECT count(*) FROM audit_log WHERE whodunnit = ? AND event_type = 'admin.user.login'", alice), 2)
    assertEquals(login("alice", "wrong")._1.status, Status.Unauthorized)
  }

  test("POST /api/login answers as /login") {
    val (response, body) = login("bob", "bob-secret", uri"/api/login")
    assertEquals(response.status, Status.Ok)
    // The username field carries the login name as sent.
    assertEquals(json(body).hcursor.get[String]("username"), Right("bob"))
  }

  test("OIDC login through the provider and the callback, then logout") {
    val (response, session) = oidcLogin()
    // After the callback, the login path answers 303 towards the platform login page with authCode
    // and refreshCode in the query.
    assertEquals(response.status, Status.SeeOther)
    val target = location(response)
    assertEquals(target.renderString.takeWhile(_ != '?'), "http://127.0.0.1:8080/login")
    // authCode is a JWT; verifying it with the example's public key and RS512 checks which key
    // signed it.
    val token  = JwtCirce.decode(target.params("authCode"), io.alrelin.config.utils.PEMUtils.getPublicKey(example.signPubKey), Seq(JwtAlgorithm.RS512)).get
    assertEquals(token.subject, Some("carol@alrelin.test"))
    assert(target.params.contains("refreshCode"))
    val (logout, _) = get(uri"/logout", session)
    // With oidcEnableForceLogout on, logout redirects to the provider's end-session endpoint.
    assert(location(logout).renderString.startsWith(s"http://127.0.0.1:${oidc.baseUrl().port()}/default/endsession"))
    // The session cookie is overwritten with empty content.
    assertEquals(logout.cookies.find(_.name == "pac4jSessionId").map(_.content), Some(""))
    // A logout with no session cookie goes to the platform host instead.
    assertEquals(location(get(uri"/logout")._1).renderString, "http://127.0.0.1:8080")
  }

  test("GET /oauth/login offers the OIDC client; Http4sSecurityAdapter keeps a redirect_uri on the platform host and drops another") {
    // A relative redirect_uri resolves on the platform host and is kept as the final target.
    val own = location(oidcLogin("/oauth/login", "?redirect_uri=/app/home")._1)
    assertEquals(own.path.renderString, "/app/home")
    // An absolute URL on another host is dropped, and the flow ends at the default login page.
    val other = location(oidcLogin(query = "?redirect_uri=http://evil.test/steal")._1)
    assertEquals(other.renderString.takeWhile(_ != '?'), "http://127.0.0.1:8080/login")
  }

  test("POST /oauth/access_token: a refresh token is spent once; unknown, forged or absent gives 401") {
    val refresh = json(login("bob", "bob-secret")._2).hcursor.get[String]("refresh_token").toOption.get
    def exchange(token: Option[String]) =
      post(uri"/oauth/access_token", Json.obj("grant_type" -> Json.fromString("refresh_token"), "refresh_token" -> token.fold(Json.Null)(Json.fromString)).noSpaces)
    // The key comes from a fresh pair the app has never seen, so the forged token cannot pass a
    // signature check.
    val otherKey = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate
    val forged   = JwtCirce.encode(JwtHeader(JwtAlgorithm.RS512), JwtClaim("""{"id":"forged"}"""), otherKey)
    val (first, body) = exchange(Some(refresh))
    assertEquals(first.status, Status.Ok)
    // Each exchange rotates the token: the answer carries a new refresh token.
    assertNotEquals(json(body).hcursor.get[String]("refresh_token"), Right(refresh))
    // The token already spent is refused the second time.
    assertEquals(exchange(Some(refresh))._1.status, Status.Unauthorized)
    assertEquals(exchange(Some(forged))._1.status, Status.Unauthorized)
    // A null refresh_token field answers 401, like an unknown token.
    assertEquals(exchange(None)._1.status, Status.Unauthorized)
  }

  test("GET /authentification-test/ldap masks the manager password; an unknown config is 404") {
    val config = json(get(uri"/authentification-test/ldap?config=local-ldap")._2)
    // The manager password comes back masked.
    assertEquals(config.hcursor.downField("context").get[String]("managerPassword"), Right("********"))
    assertEquals(config.hcursor.downField("search").get[String]("searchFilter"), Right("(uid={0})"))
    // An unknown config name answers 404.
    assertEquals(get(uri"/authentification-test/ldap?config=none")._1.status, Status.NotFound)
  }

  test("POST /authentification-test/ldap answers the profile, or 500 with the error") {
    // Takes the default LDAP config from the GET and puts back the real manager password, because
    // the masked value is not the bind password.
    val config = json(get(uri"/authentification-test/ldap")._2).hcursor.downField("context").downField("managerPassword")
      .set(Json.fromString("manager-secret")).top.get
    // Posts the config with a user and a password; the answer is either the profile or an error
    // object.
    def test(password: String) =
      post(uri"/authentification-test/ldap", Json.obj("ldapConfig" -> config, "user" -> Json.fromString("bob"), "password" -> Json.fromString(password)).noSpaces)
    val (ok, profile) = test("bob-secret")
    assertEquals(ok.status, Status.Ok)
    // Roles come from the directory groups of that user.
    assertEquals(json(profile).hcursor.get[Set[String]]("roles"), Right(Set("developers")))
    val (failed, error) = test("wrong")
    assertEquals(failed.status, Status.InternalServerError)
    // The 500 body names the exception class, here pac4j's BadCredentialsException for a wrong
    // password.
    assertEquals(json(error).hcursor.get[String]("errorClass"), Right("org.pac4j.core.exception.BadCredentialsException"))
  }
}
