package io.alrelin.config

/**
 * The key id of the signing key, in the JWT headers and the JWKS.
 */
val JWK_KID: String = "jwk_id"
