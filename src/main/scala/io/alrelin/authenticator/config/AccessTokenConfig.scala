package io.alrelin.authenticator.config

/**
 * Default AuthenticationConfig.defaultIdleTimeout, i.e. three days.
 */
final case class AccessTokenConfig(
  expirationInSeconds: Long = AuthenticationConfig.defaultIdleTimeout
)
