/*
 * Holds a proxy host and port; the port is an unchecked Int.
 */
package io.alrelin.authenticator.config

final case class ProxyConfig(host: String, port: Int)
