/*
 * Builds the authenticator's ZIO dependency graph: callers supply the services in Env, and the
 * layer returns authentication, refresh-token and configuration services. Session caching and
 * notifications are wired in but stay internal.
 */
package io.alrelin.authenticator

import io.alrelin.admin.repository.{RefreshTokenRepository, SessionValueRepository, UserRepository}
import io.alrelin.admin.service.{AddUserToOrganizationService, GroupService, OrganizationService, UserService}
import io.alrelin.audit.service.AuditLogService
import io.alrelin.authenticator.adapter.SessionCacheStore
import io.alrelin.authenticator.config.AuthenticationConfig
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.service.password.PasswordHashingService
import io.alrelin.selfserve.ApplicationGroupService
import zio.{Scope, ZIO, ZLayer}

object AuthenticatorLayer {

  /**
   * Scope is left to the caller, so any scoped resource in the graph lives as long as the caller's
   * scope.
   */
  type Env = Scope
    with RefreshTokenRepository
    with SessionValueRepository
    with GroupService
    with UserService
    with AddUserToOrganizationService
    with OrganizationService
    with ConsoleConfig
    with PasswordHashingService
    with UserRepository
    with AuditLogService
    with ApplicationGroupService

  def layer: ZLayer[Env, Throwable, AuthenticationService with AuthenticationConfig with RefreshTokenService with RefreshTokenStore] =
    // makeSome checks at compile time that every dependency outside Env is supplied by one of
    // these layers.
    ZLayer.makeSome[Env, AuthenticationService with AuthenticationConfig with RefreshTokenService with RefreshTokenStore](
      AuthenticationService.live,
      RefreshTokenService.live,
      RefreshTokenStore.db,
      SessionCacheStore.db,
      NotificationService.live,
      layerFromConsoleConfig
    )

  /**
   * A zio.Config.Error from reading ConsoleConfig becomes the Throwable failure of layer.
   */
  val layerFromConsoleConfig: ZLayer[ConsoleConfig, zio.Config.Error, AuthenticationConfig] = ZLayer(ZIO.serviceWith[ConsoleConfig](AuthenticationConfig.fromConsoleConfig))
}
