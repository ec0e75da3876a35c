package io.alrelin.core.domain.values

import io.circe.{Decoder, Encoder}

import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * An email address; at run time it is the address itself, so `toString` gives the address.
 */
opaque type Email = String

object Email {
  def apply(address: String): Email = address

  def unsafeWrap(address: String): Email = address

  def unwrap(email: Email): String = email

  extension (email: Email) {

    /**
     * The value of the `https://alrelin.io/userId` claim: a name-based UUID of the platform
     * fingerprint and the address, the same for both every time.
     */
    def generateUserIdClaim(platformFingerprint: String): String =
      UUID.nameUUIDFromBytes(s"$platformFingerprint:$email".getBytes(StandardCharsets.UTF_8)).toString
  }

  given Encoder[Email] = Encoder.encodeString
  given Decoder[Email] = Decoder.decodeString
}
