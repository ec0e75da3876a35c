package io.alrelin.authenticator.adapter

import org.http4s.Uri
import org.pac4j.core.context.WebContext
import org.pac4j.core.http.url.UrlResolver

/**
 * Makes a relative URL, such as the callback `/oauth/callback/{client}`, absolute on the platform
 * host.
 */
object AlrelinUrlResolver extends UrlResolver {

  override def compute(url: String, context: WebContext): String =
    Uri.unsafeFromString(url) match {
      case absolute if absolute.scheme.isDefined => url
      case relative                              => context.asInstanceOf[Http4sWebContext[?]].getAlrelinPlatformHost.resolve(relative).renderString
    }
}
