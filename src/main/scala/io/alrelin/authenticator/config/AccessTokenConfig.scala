package io.alrelin.authenticator.config

/**
 * Default 3 * 24 * 3600 = 259200 seconds, i.e. three days.
 */
final case class AccessTokenConfig(
  expirationInSeconds: Long = 3 * 24 * 3600
)
