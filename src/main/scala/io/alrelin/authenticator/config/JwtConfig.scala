/*
 * Carries JWT settings: RSA private and public key strings, key id, platform fingerprint, an
 * issuer defaulting to "authenticator", and the claim names to include.
 */
package io.alrelin.authenticator.config

// TODO Do not use _ in case classes names
final case class JwtConfig(
  rsaPrivateKey: String,
  rsaPublicKey: String,
  keyId: String,
  platformFingerprint: String,
  issuer: String = "authenticator",
  includeClaims: List[String] = JwtConfig.defaultClaims
)

object JwtConfig {
  /**
   * Used whenever includeClaims is omitted; lists standard profile and email claim names.
   */
  val defaultClaims: List[String] =
    List(
      "name",
      "nickname",
      "given_name",
      "family_name",
      "preferred_username",
      "email",
      "email_verified",
      "picture",
      "locale"
    )
}
