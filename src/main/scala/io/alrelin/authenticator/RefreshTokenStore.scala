/*
 * Defines the store contract that maps a refresh token to its User, plus ZIO layers that build a
 * repository-backed or Caffeine-cache-backed store. Every layer takes the token lifetime from the
 * refresh-token config and falls back to the access-token lifetime. The in-memory layer reads
 * expiry time from an injected Ticker, and inMemory supplies the system ticker.
 */
package io.alrelin.authenticator

import com.github.benmanes.caffeine.cache.Ticker
import com.github.blemale.scaffeine.Scaffeine
import io.alrelin.admin.repository.RefreshTokenRepository
import io.alrelin.authenticator.config.AuthenticationConfig
import zio.Task
import zio.ZIO
import zio.ZLayer

import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration

trait RefreshTokenStore {
  def get(refreshToken: RefreshToken): Task[Option[User]]

  def set(refreshToken: RefreshToken, user: User): Task[Unit]

  def remove(refreshToken: RefreshToken): Task[Unit]
}

object RefreshTokenStore {

  val db
      : ZLayer[AuthenticationConfig with RefreshTokenRepository, Nothing, DbRefreshTokenStore] = ZLayer(
    for {
      config <- ZIO.service[AuthenticationConfig]
      // Example: a refresh-token setting of None with an access-token setting of 900 gives 900
      // seconds, while Some(86400) gives 86400.
      expiration = config.refreshToken.expirationInSeconds.getOrElse(config.accessToken.expirationInSeconds)
      repository <- ZIO.service[RefreshTokenRepository]
    } yield DbRefreshTokenStore(
      repository = repository,
      expirationInSeconds = expiration
    )
  )

  def inMemoryWithTicker
      : ZLayer[AuthenticationConfig with Ticker, Nothing, InMemoryRefreshTokenStore] = ZLayer(
    for {
      ticker <- ZIO.service[Ticker]
      config <- ZIO.service[AuthenticationConfig]
      expiration = config.refreshToken.expirationInSeconds.getOrElse(config.accessToken.expirationInSeconds)
      // Entries expire a fixed time after each write, measured by the supplied ticker, so a
      // repeated set for the same token restarts its lifetime.
      cache = Scaffeine()
        .ticker(ticker)
        .recordStats()
        .expireAfterWrite(FiniteDuration(expiration, TimeUnit.SECONDS))
        .build[String, User]()
    } yield InMemoryRefreshTokenStore(
      cache
    )
  )

  def inMemory: ZLayer[AuthenticationConfig, Nothing, InMemoryRefreshTokenStore] =
    // Binding the system ticker makes cache expiry follow real elapsed time.
    ZLayer.succeed(Ticker.systemTicker()) >>> inMemoryWithTicker
}
