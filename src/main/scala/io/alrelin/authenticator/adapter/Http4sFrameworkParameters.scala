package io.alrelin.authenticator.adapter

import org.http4s.Request
import org.pac4j.core.context.FrameworkParameters

/**
 * What the pac4j logics hand to the WebContextFactory: the http4s request.
 */
final case class Http4sFrameworkParameters[F[_]](request: Request[F]) extends FrameworkParameters
