package io.alrelin.authenticator.adapter

import cats.Applicative
import org.http4s.headers.Location
import org.http4s.{Header, Headers, Response, Status, Uri}
import org.pac4j.core.context.WebContext
import org.pac4j.core.exception.http.{HttpAction, WithContentAction, WithLocationAction}
import org.pac4j.core.http.adapter.HttpActionAdapter
import org.typelevel.ci.CIString

/**
 * Turns a pac4j HttpAction into an `F[Response[F]]` with the headers and cookies gathered on the
 * Http4sWebContext.
 */
class DefaultHttpActionAdapter[F[_]: Applicative] extends HttpActionAdapter {

  override def adapt(action: HttpAction, context: WebContext): AnyRef = {
    val webContext = context.asInstanceOf[Http4sWebContext[F]]
    val headers    = Headers(webContext.getResponseHeaders.map((name, value) => Header.Raw(CIString(name), value)))
    val response   = webContext.getResponseCookies.foldLeft(
      Response[F](Status.fromInt(action.getCode).getOrElse(Status.InternalServerError), headers = headers)
    )(_.addCookie(_))
    val withAction = action match {
      case redirect: WithLocationAction => response.putHeaders(Location(Uri.unsafeFromString(redirect.getLocation)))
      case content: WithContentAction   => response.withEntity(Option(content.getContent).getOrElse("")).putHeaders(headers)
      case _                            => response
    }
    Applicative[F].pure(withAction).asInstanceOf[AnyRef]
  }
}
