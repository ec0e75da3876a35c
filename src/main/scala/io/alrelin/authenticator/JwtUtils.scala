/*
 * Turns PEM-encoded RSA key strings into a public JSON Web Key marked for signing, and signs JWTs
 * with an RSA private key using RS512.
 */
package io.alrelin.authenticator

import com.nimbusds.jose.jwk.{KeyUse, RSAKey}
import io.circe.Json
import io.circe.parser._
import io.alrelin.config.utils.PEMUtils.{getPrivateKey, getPublicKey}
import io.alrelin.core.domain.values.Email
import pdi.jwt._

import java.security.interfaces.{RSAPrivateKey, RSAPublicKey}
import java.time.Instant

object JwtUtils {

  def publicJwk(
      privateKeyStr: String,
      publicKeyStr: String,
      id: String
  ): Json = {
    val publicKey: RSAPublicKey   = getPublicKey(publicKeyStr)
    val privateKey: RSAPrivateKey = getPrivateKey(privateKeyStr)
    val rsaKey: RSAKey = new RSAKey.Builder(publicKey)
      .privateKey(privateKey)
      .keyUse(KeyUse.SIGNATURE)
      .keyID(id)
      .build

    // toPublicJWK drops the private part that was attached above, so only public parameters are
    // published; a parse failure becomes Json.Null instead of an error.
    parse(rsaKey.toPublicJWK.toJSONString).getOrElse(Json.Null)
  }

  def forgeToken(
      issuer: String,
      privateKey: RSAPrivateKey,
      platformFingerprint: String,
      keyId: String,
      content: Json,
      sub: String,
      userEmail: Email,
      now: Instant,
      expiredIn: Instant
  ): String = {

    val claimsJson = content.noSpaces
    // Times are whole epoch seconds: nbf and iat both come from now, and exp comes from expiredIn.
    // Two custom claims are added after content, one derived from the email and fingerprint.
    val claim = JwtClaim(
      content = claimsJson,
      issuer = Some(issuer),
      subject = Some(sub),
      expiration = Some(expiredIn.getEpochSecond),
      notBefore = Some(now.getEpochSecond),
      issuedAt = Some(now.getEpochSecond)
    ).+("https://alrelin.io/userId", userEmail.generateUserIdClaim(platformFingerprint))
      .+("https://alrelin.io/platformFingerprint", platformFingerprint)

    // The kid lets verifiers pick the matching published key.
    val headers = JwtHeader(Some(JwtAlgorithm.RS512), Some("JWT"), keyId = Some(keyId))

    JwtCirce.encode(headers, claim, privateKey)
  }
}
