/*
 * Parses RSA keys from PEM text by stripping the armor lines and Base64-decoding the body into the
 * matching key spec.
 */
package io.alrelin.config.utils

import java.security.KeyFactory
import java.security.interfaces.{RSAPrivateKey, RSAPublicKey}
import java.security.spec.{PKCS8EncodedKeySpec, X509EncodedKeySpec}
import java.util.Base64

/**
 * RSA keys from PEM text: a PKCS#8 "PRIVATE KEY" and an X.509 "PUBLIC KEY".
 */
object PEMUtils {

  def getPrivateKey(pem: String): RSAPrivateKey =
    // A key in any encoding other than PKCS#8 makes generatePrivate throw.
    KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decode(pem))).asInstanceOf[RSAPrivateKey]

  def getPublicKey(pem: String): RSAPublicKey =
    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(pem))).asInstanceOf[RSAPublicKey]

  /**
   * Drops each line that starts with five dashes and joins the rest. The MIME decoder skips
   * characters outside the Base64 alphabet, such as stray carriage returns.
   */
  private def decode(pem: String): Array[Byte] =
    Base64.getMimeDecoder.decode(pem.linesIterator.filterNot(_.startsWith("-----")).mkString)
}
