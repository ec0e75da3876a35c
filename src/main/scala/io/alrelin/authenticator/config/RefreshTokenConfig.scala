/*
 * Refresh-token settings, off by default, with an optional expiry in seconds.
 */
package io.alrelin.authenticator.config

final case class RefreshTokenConfig(enabled: Boolean = false, expirationInSeconds: Option[Long] = None)
