/*
 * Declares the hook that runs after a successful login, and two ways to build it. The noop version
 * does nothing. The live layer reads six services from the ZIO environment and passes them into
 * NotificationServiceLive.
 */
package io.alrelin.authenticator

import io.alrelin.admin.service.AddUserToOrganizationService
import io.alrelin.admin.service.GroupService
import io.alrelin.admin.service.OrganizationService
import io.alrelin.admin.service.UserService
import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.values.Email
import io.alrelin.selfserve.ApplicationGroupService
import zio._

private[authenticator] trait NotificationService {

  def loginSuccess(email: Email, externalGroups: Set[String]): UIO[Unit]

}

private[authenticator] object NotificationService {

  /**
   * Completes with unit at once and ignores both the email and the external groups, so a login
   * causes no side effects.
   */
  def noop: NotificationService = new NotificationService {

    override def loginSuccess(email: Email, externalGroups: Set[String]): UIO[Unit] = ZIO.unit

  }

  def live: URLayer[
    UserService with GroupService with AddUserToOrganizationService with OrganizationService with AuditLogService
      with ApplicationGroupService,
    NotificationService
  ] =
    // Each service is read once when the layer is built, and all six are shared by the single
    // NotificationServiceLive the layer yields.
    ZLayer.scoped {
      for {
        users             <- ZIO.service[UserService]
        groups            <- ZIO.service[GroupService]
        applicationGroups <- ZIO.service[ApplicationGroupService]
        addUsers          <- ZIO.service[AddUserToOrganizationService]
        orgs              <- ZIO.service[OrganizationService]
        auditLogService   <- ZIO.service[AuditLogService]
        service            = new NotificationServiceLive(users, groups, applicationGroups, addUsers, orgs, auditLogService)
      } yield service
    }

}
