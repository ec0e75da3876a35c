package io.alrelin.authenticator.adapter

import cats.effect.Sync
import cats.syntax.flatMap.*
import org.http4s.{Request, Response}
import org.pac4j.core.config.Config
import org.pac4j.core.engine.DefaultCallbackLogic

/**
 * Ends an indirect login: pac4j's callback logic checks the provider's answer, keeps the profile
 * in the session and redirects the browser to the URL it first asked for.
 */
class CallbackService[F[_]: Sync](config: Config) {
  private val callbackLogic = new DefaultCallbackLogic()

  def callback(request: Request[F]): F[Response[F]] =
    Sync[F]
      .blocking(
        callbackLogic
          .perform(config, null, true, null, Http4sFrameworkParameters(request))
          .asInstanceOf[F[Response[F]]]
      )
      .flatten
}
