/*
 * Replaces pac4j's metadata download so the discovery document can be fetched through an optional
 * proxy. The stream is opened with the configuration's hostname verifier and connect and read
 * timeouts. It is read fully into a string before parsing, and Using.resource closes it even when
 * parsing throws.
 */
package io.alrelin.authenticator.adapter

import com.nimbusds.jose.util.IOUtils
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata
import org.pac4j.core.resource.SpringResourceHelper
import org.pac4j.oidc.config.OidcConfiguration
import org.pac4j.oidc.exceptions.OidcException
import org.pac4j.oidc.metadata.OidcOpMetadataResolver

import java.net.Proxy
import scala.util.Using

/**
 * Loads the provider's discovery document through the proxy, when one is given, with the
 * configuration's SSL socket factory.
 */
class AlrelinOidcMetadataResolver(oidcConfiguration: OidcConfiguration, proxy: Option[Proxy])
    extends OidcOpMetadataResolver(oidcConfiguration) {

  override protected def retrieveMetadata(): OIDCProviderMetadata =
    try {
      Using.resource(
        SpringResourceHelper.getResourceInputStream(
          resource,
          proxy.orNull,
          configuration.getSslSocketFactory,
          configuration.getHostnameVerifier,
          configuration.getConnectTimeout,
          configuration.getReadTimeout
        )
      )(in => OIDCProviderMetadata.parse(IOUtils.readInputStreamToString(in)))
    } catch {
      // Any failure, network or parse, is rethrown as an OidcException that keeps the original as
      // its cause.
      case e: Exception => throw new OidcException("Error getting OP metadata", e)
    }
}
