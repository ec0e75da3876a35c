/*
 * Selects the X509 trust manager that TLS connections use, from an optional SSL config. Trust-all
 * wins over extra certificates, and the default trust store is used otherwise.
 */
package io.alrelin.authenticator

import io.alrelin.authenticator.config.SSLConfig
import nl.altindag.ssl.pem.util.PemUtils
import org.ldaptive.ssl.{AggregateTrustManager, AllowAnyTrustManager, DefaultTrustManager}

import javax.net.ssl.X509TrustManager

object AuthenticatorSslFactory {
  /**
   * This is shared mutable state that AuthenticatorSslFactoryImpl reads lazily, so set it before
   * that factory's first use; later changes do not reach an instance that has already built its
   * trust manager.
   */
  var staticRefSslConfig: Option[SSLConfig] = None
  def buildTrustManager(sslConfig: Option[SSLConfig]): X509TrustManager =
    sslConfig
      .map(config => {
        if (config.unsafeTrustAll)
          AllowAnyTrustManager()
        else
          // If no extra certificates are configured, this falls back to the default trust store.
          config.extraCertificates
            .map(trustCertCollection => {
              // accept a certificate trusted either by the extra certificates or by the default trust store
              val customTrustStore      = PemUtils.parseTrustMaterial(trustCertCollection)
              val defaultTrustManager   = new DefaultTrustManager()
              val combinedTrustManagers = Array[X509TrustManager](customTrustStore, defaultTrustManager)
              new AggregateTrustManager(AggregateTrustManager.Strategy.ANY, combinedTrustManagers*)
            })
            .getOrElse(DefaultTrustManager())
      })
      .getOrElse(DefaultTrustManager())
}
