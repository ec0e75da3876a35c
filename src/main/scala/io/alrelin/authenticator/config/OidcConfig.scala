/*
 * Immutable OIDC settings: an on/off flag and providers keyed by string, each with credentials,
 * optional OpenID issuer, scopes, claim names and token-signing options.
 */
package io.alrelin.authenticator.config

import com.nimbusds.jose.JWSAlgorithm

final case class OidcConfig(enabled: Boolean, clients: Map[String, OidcProvider])

/**
 * Fields left unset fall back to the roles and preferred_username claims.
 */
final case class ClaimsMapping(rolesClaim: String = "roles", usernameClaim: String = "preferred_username")

final case class OidcProvider(
    clientId: String,
    clientSecret: String,
    openid: Option[OpenId],
    scopes: List[String],
    claimsMapping: ClaimsMapping = ClaimsMapping(),
    allowUnsignedIdTokens: Boolean = false,
    preferredJwsAlgorithm: Option[JWSAlgorithm] = None
)

final case class OpenId(issuer: String, metadataDocumentUrl: Option[String])
