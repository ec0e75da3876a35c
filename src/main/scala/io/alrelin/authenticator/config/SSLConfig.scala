/*
 * TLS settings, with a circe JSON codec derived for reading and writing them.
 */
package io.alrelin.authenticator.config

final case class SSLConfig(unsafeTrustAll: Boolean, extraCertificates: Option[String])

object SSLConfig {
  import io.circe.Codec
  import io.circe.derivation.{Configuration, ConfiguredCodec}
  /**
   * JSON keys match the field names exactly, because the default configuration renames nothing.
   */
  implicit val sslConfigCodec: Codec[SSLConfig] = ConfiguredCodec.derived[SSLConfig](using Configuration.default)
}
