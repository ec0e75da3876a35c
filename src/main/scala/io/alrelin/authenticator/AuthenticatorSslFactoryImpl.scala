/*
 * Provides an SSLSocketFactory that hands every call to a socket factory built lazily from the
 * trust manager for the shared static SSL config. Building that factory also installs it as the
 * default for the Nimbus OAuth2 SDK's HTTP requests.
 */
package io.alrelin.authenticator

import com.nimbusds.oauth2.sdk.http.HTTPRequest
import io.alrelin.authenticator.AuthenticatorSslFactory.{buildTrustManager, staticRefSslConfig}
import nl.altindag.ssl.SSLFactory

import java.net.{InetAddress, Socket}
import javax.net.ssl.{SSLSocketFactory, X509TrustManager}

class AuthenticatorSslFactoryImpl extends SSLSocketFactory {
  /**
   * This is built once per instance, from whatever staticRefSslConfig holds at first access.
   */
  lazy val trustManager: X509TrustManager = buildTrustManager(staticRefSslConfig)
  lazy val socketFactory: SSLSocketFactory =
    val factory = SSLFactory
      .builder()
      .withTrustMaterial(trustManager)
      .build()
      .getSslSocketFactory
    // This global side effect happens only when socketFactory is first forced, meaning the first
    // socket creation or cipher-suite query on an instance.
    HTTPRequest.setDefaultSSLSocketFactory(factory) // To enable trustAll and custom certificates for any oidc calls, done by nimbus
    factory

  override def createSocket(host: String, port: Int): Socket = socketFactory.createSocket(host, port)

  override def createSocket(
      host: String,
      port: Int,
      clientAddress: InetAddress,
      clientPort: Int
  ): Socket = socketFactory.createSocket(host, port, clientAddress, clientPort)

  override def createSocket(address: InetAddress, port: Int): Socket =
    socketFactory.createSocket(address, port)

  override def createSocket(
      address: InetAddress,
      port: Int,
      clientAddress: InetAddress,
      clientPort: Int
  ): Socket = socketFactory.createSocket(address, port, clientAddress, clientPort)

  override def getDefaultCipherSuites(): Array[String] = socketFactory.getDefaultCipherSuites

  override def getSupportedCipherSuites(): Array[String] = socketFactory.getSupportedCipherSuites

  /**
   * This variant layers TLS over an existing connected socket; autoClose decides whether closing
   * the TLS socket also closes s.
   */
  override def createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
    socketFactory.createSocket(s, host, port, autoClose)
}
