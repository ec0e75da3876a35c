/*
 * Adapts an http4s Request to pac4j's WebContext. Request data, meaning parameters, headers,
 * cookies and body, is read from the immutable request. Whatever pac4j writes, meaning request
 * attributes, response headers and cookies, goes into mutable maps on the instance, which the
 * action adapter later copies onto the response. Server name, port, scheme and full URL all come
 * from one platform host: the configured one, or else one rebuilt from the request. The maps are
 * plain mutable collections, so one instance serves one request.
 */
package io.alrelin.authenticator.adapter

import cats.effect.Concurrent
import cats.effect.std.Dispatcher
import org.http4s.headers.Host
import org.http4s.{Request, ResponseCookie, SameSite, Uri}
import org.pac4j.core.context.session.SessionStore
import org.pac4j.core.context.{Cookie, WebContext}
import org.typelevel.ci.CIString

import java.util
import java.util.Optional
import scala.collection.mutable
import scala.jdk.CollectionConverters.*

/**
 * A pac4j WebContext over an http4s request. It gathers the response headers and cookies that
 * pac4j sets, for DefaultHttpActionAdapter to put on the response.
 */
class Http4sWebContext[F[_]](
    val request: Request[F],
    val sessionStore: SessionStore,
    host: Option[Uri],
    oidcEnableForceLogout: Boolean,
    readBody: () => String
) extends WebContext {

  private val requestAttributes = mutable.Map.empty[String, AnyRef]
  /**
   * Insertion-ordered, so headers and cookies reach the response in the order pac4j set them.
   * Setting the same name again replaces the value in its original place.
   */
  private val responseHeaders   = mutable.LinkedHashMap.empty[String, String]
  private val responseCookies   = mutable.LinkedHashMap.empty[String, ResponseCookie]
  /**
   * Lazy, so the body is read at most once, and only if getRequestContent is called.
   */
  private lazy val body         = readBody()

  def getAlrelinPlatformHost: Uri = Http4sWebContext.getAlrelinPlatformHost(host)(request)

  def getResponseHeaders: List[(String, String)] = responseHeaders.toList

  def getResponseCookies: List[ResponseCookie] = responseCookies.values.toList

  /**
   * Expires the cookie in the browser, in place of any cookie of that name set earlier.
   */
  def removeResponseCookie(name: String): Unit =
    responseCookies.update(name, ResponseCookie(name, "", maxAge = Some(0L), path = Some("/")))

  override def addResponseCookie(cookie: Cookie): Unit =
    // A negative pac4j max-age such as -1 gives no Max-Age, which leaves a session cookie.
    // SameSite is matched regardless of case, and an unknown value is dropped.
    responseCookies.update(
      cookie.getName,
      ResponseCookie(
        cookie.getName,
        cookie.getValue,
        maxAge = Option(cookie.getMaxAge).filter(_ >= 0).map(_.toLong),
        domain = Option(cookie.getDomain),
        path = Option(cookie.getPath),
        secure = cookie.isSecure,
        httpOnly = cookie.isHttpOnly,
        sameSite = Option(cookie.getSameSitePolicy).map(_.toLowerCase).collect {
          case "strict" => SameSite.Strict
          case "lax"    => SameSite.Lax
          case "none"   => SameSite.None
        }
      )
    )

  override def getRequestParameter(name: String): Optional[String] = Optional.ofNullable(request.params.get(name).orNull)

  override def getRequestParameters: util.Map[String, Array[String]] =
    request.multiParams.map((k, v) => k -> v.toArray).asJava

  override def getRequestAttribute(name: String): Optional[AnyRef] = Optional.ofNullable(requestAttributes.get(name).orNull)

  override def setRequestAttribute(name: String, value: AnyRef): Unit =
    if (value == null) requestAttributes.remove(name) else requestAttributes.update(name, value)

  override def getRequestHeader(name: String): Optional[String] =
    // Names match regardless of case. When a header is repeated, only its first value is returned.
    Optional.ofNullable(request.headers.get(CIString(name)).map(_.head.value).orNull)

  override def getRequestMethod: String = request.method.name

  override def getRemoteAddr: String = request.remoteAddr.map(_.toString).getOrElse("")

  override def setResponseHeader(name: String, value: String): Unit = responseHeaders.update(name, value)

  override def getResponseHeader(name: String): Optional[String] = Optional.ofNullable(responseHeaders.get(name).orNull)

  override def setResponseContentType(content: String): Unit = setResponseHeader("Content-Type", content)

  override def getServerName: String = getAlrelinPlatformHost.host.map(_.value).getOrElse("localhost")

  /**
   * Without an explicit port on the platform host, the scheme's default is used: 443 for https and
   * 80 for anything else.
   */
  override def getServerPort: Int = getAlrelinPlatformHost.port.getOrElse(if (isSecure) 443 else 80)

  override def getScheme: String = getAlrelinPlatformHost.scheme.map(_.value).getOrElse("http")

  override def isSecure: Boolean = getScheme == "https"

  /**
   * The URL on the platform host. With oidcEnableForceLogout it carries `logged=true`, so the
   * browser that comes back to it after the provider's callback is not logged out again.
   */
  override def getFullRequestURL: String = {
    // The request's path and query replace whatever path and query the platform host had, while
    // scheme and authority stay those of the host.
    val url = getAlrelinPlatformHost.withPath(request.uri.path).copy(query = request.uri.query)
    (if (oidcEnableForceLogout) url.withQueryParam("logged", "true") else url).renderString
  }

  override def getRequestCookies: util.Collection[Cookie] =
    request.cookies.map(c => new Cookie(c.name, c.content)).asJava

  override def getPath: String = request.uri.path.renderString

  override def getRequestContent: String = body
}

object Http4sWebContext {

  def withDispatcherInstance[F[_]: Concurrent](
      dispatcher: Dispatcher[F],
      sessionStore: SessionStore,
      host: Option[Uri],
      oidcEnableForceLogout: Boolean,
      request: Request[F]
  ): Http4sWebContext[F] =
    // pac4j asks for the body synchronously, so the dispatcher runs the read and blocks the
    // calling thread until the whole body is text.
    new Http4sWebContext[F](request, sessionStore, host, oidcEnableForceLogout, () => dispatcher.unsafeRunSync(request.bodyText.compile.string))

  /**
   * The configured platform host, else the scheme and host the request was made to.
   */
  def getAlrelinPlatformHost[F[_]](host: Option[Uri])(request: Request[F]): Uri =
    // With no configured host, the URI is rebuilt from the request. The scheme comes from the
    // request URI, else https when the connection is known to be secure, else http. The authority
    // comes from the request URI, else from the Host header. If neither gives one, the URI has no
    // host and getServerName falls back to localhost.
    host.getOrElse(
      Uri(
        scheme = Some(request.uri.scheme.getOrElse(if (request.isSecure.contains(true)) Uri.Scheme.https else Uri.Scheme.http)),
        authority = request.uri.authority.orElse(request.headers.get[Host].map(h => Uri.Authority(host = Uri.RegName(h.host), port = h.port)))
      )
    )
}
