/*
 * Extension methods read the session attached to a request and store, on a response, a function
 * from the incoming session to the outgoing one; modify calls compose onto any stored function,
 * while newSession and clearSession replace it.
 */
package io.alrelin.authenticator.adapter

import org.http4s.{Request, Response}
import Session.{requestAttr, responseAttr}
import cats.syntax.option._

object SessionSyntax {
  implicit class RequestOps[F[_]](private val v: Request[F]) extends AnyVal {
    def session: Option[Session] = v.attributes.lookup(requestAttr)
  }

  implicit class ResponseOps[F[_]](private val v: Response[F]) extends AnyVal {
    def modifySession(f: Session => Session): Response[F] = {
      // An absent session stays absent, so this never creates one.
      val lf: Option[Session] => Option[Session] = _.map(f)
      // With no stored function, lf alone is stored; otherwise it runs after the earlier change.
      v.withAttribute(responseAttr, v.attributes.lookup(responseAttr).fold(lf)(_.andThen(lf)))
    }

    def newOrModifySession(f: Option[Session] => Session): Response[F] = {
      val lf: Option[Session] => Option[Session] = f.andThen(_.some)
      v.withAttribute(responseAttr, v.attributes.lookup(responseAttr).fold(lf)(_.andThen(lf)))
    }

    def newSession(session: Session): Response[F] = {
      // Discards any earlier queued changes.
      v.withAttribute(responseAttr,  (_:Option[Session]) => Some(session))
    }

    def clearSession: Response[F] = v.withAttribute(responseAttr, (_:Option[Session]) => None)
  }
}
