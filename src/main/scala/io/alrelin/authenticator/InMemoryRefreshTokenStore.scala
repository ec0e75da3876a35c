package io.alrelin.authenticator

import com.github.blemale.scaffeine.Cache
import zio.Task
import zio.ZIO

/** A very simple implementation that does not support restart or several instances of the app
  */
class InMemoryRefreshTokenStore(cache: Cache[String, User]) extends RefreshTokenStore {
  /**
   * Gives None once the cache has dropped the entry after its write-based expiry.
   */
  override def get(refreshToken: RefreshToken): Task[Option[User]] =
    ZIO.succeed(cache.getIfPresent(refreshToken.content))

  override def set(refreshToken: RefreshToken, user: User): Task[Unit] =
    // Replaces any user already stored under the same token.
    ZIO.succeed(cache.put(refreshToken.content, user))

  override def remove(refreshToken: RefreshToken): Task[Unit] = ZIO.succeed(cache.invalidate(refreshToken.content))
}
