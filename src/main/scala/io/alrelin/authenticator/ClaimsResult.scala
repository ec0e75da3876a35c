/*
 * Models the token response returned for an authenticated user, with a JSON codec and a factory
 * that builds it from a User plus issued tokens.
 */
package io.alrelin.authenticator

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.alrelin.core.domain.values.Email

final case class ClaimsResult(
    username: String,
    email: Email,
    roles: Set[String],
    access_token: String,
    token_type: String = "Bearer",
    refresh_token: Option[String],
    expires_in: Long
)

object ClaimsResult:
    implicit val codecClaimsResult: Codec[ClaimsResult] =
        // Configuration.default keeps field names unchanged and ignores defaults, so JSON keys
        // stay snake_case and decoding requires token_type to be present.
        ConfiguredCodec.derived[ClaimsResult](using Configuration.default)

    def from(user: User, encodedToken: String, refreshToken: Option[String], tokenValidityDuration: Long): ClaimsResult =
        // token_type keeps its "Bearer" default, and expires_in takes the validity duration
        // unconverted.
        ClaimsResult(user.username, user.email, user.roles, encodedToken, refresh_token = refreshToken, expires_in = tokenValidityDuration)
