package io.alrelin.authenticator.adapter

import cats.Applicative
import org.http4s.headers.Location
import org.http4s.{Header, Response, Status, Uri}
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
    val response   = webContext.getResponseCookies.foldLeft(
      Response[F](Status.fromInt(action.getCode).getOrElse(Status.InternalServerError))
    )(_.addCookie(_))
    val withAction = action match {
      case redirect: WithLocationAction => response.putHeaders(Location(Uri.unsafeFromString(redirect.getLocation)))
      case content: WithContentAction   => response.withEntity(Option(content.getContent).getOrElse(""))
      case _                            => response
    }
    // The context's headers go last, so a content type that pac4j set wins over the entity's.
    val headers    = webContext.getResponseHeaders.map((name, value) => Header.Raw(CIString(name), value))
    Applicative[F].pure(withAction.putHeaders(headers)).asInstanceOf[AnyRef]
  }
}
