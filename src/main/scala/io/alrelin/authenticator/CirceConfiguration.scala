package io.alrelin.authenticator

import io.circe.derivation.Configuration

/**
 * For the `ConfiguredCodec.derived` calls of this package that name no configuration: field names
 * unchanged.
 */
given circeConfiguration: Configuration = Configuration.default
