/*
 * Runs the side effects of each successful login. It first makes sure a profile exists for the
 * email: if the lookup fails it creates one, and if the user exists but belongs to no organization
 * it adds them to the default one. It then syncs the external groups into both group services,
 * stamps the last login date and writes a login audit event. The Option produced by the first step
 * gates the last two steps. Most errors are logged and swallowed so the UIO cannot fail, but
 * organization lookup errors become defects.
 */
package io.alrelin.authenticator

import io.alrelin.admin.service.AddUserToOrganizationService
import io.alrelin.admin.service._
import io.alrelin.auditlog.domain._
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.values.Email
import io.alrelin.selfserve.ApplicationGroupService
import zio._

private[authenticator] class NotificationServiceLive(
  users: UserService,
  groups: GroupService,
  applicationGroups: ApplicationGroupService,
  addUsers: AddUserToOrganizationService,
  orgs: OrganizationService,
  auditLogService: AuditLogService)
  extends NotificationService {

  override def loginSuccess(email: Email, externalGroups: Set[String]): UIO[Unit] =
    for {
      // Any lookup error, not only not-found, is treated as a first login. A failed creation
      // yields None, which skips the last-login update and the audit event below.
      optUser <- users.findUserByEmail(email).either.flatMap {
                   case Left(_) =>
                     ZIO.logInfo("User first login, create his profile in database.") *> createUser(email)
                   // Errors from orgs.findAll die as a RuntimeException so the effect keeps its
                   // UIO type. An empty list triggers the add to the default organization.
                   case Right(user) =>
                     // Existing users that belong to no organization are added to the default one
                     ((ZIO.whenZIO(
                       orgs.findAll(email).mapError(e => new RuntimeException(e.message)).orDie.map(l => l.isEmpty)
                     )(addUserToOrganization(email))) *>
                       ZIO.logDebug("User already exist, don't create profile.")).as(Some(user))
                 }

      // Both sync calls run even if the first one fails, because ignoreLogged logs and drops each
      // error.
      _ <- ZIO.logDebug(
             s"Synchronize user's external groups: ${externalGroups.mkString(",")}"
           ) *> groups.synchronizeExternalGroups(email, externalGroups.toList).ignoreLogged *>
             applicationGroups.synchronizeExternalGroups(email, externalGroups.toList).ignoreLogged

      now <- Clock.instant

      _ <- ZIO.foreach(optUser)(user => users.updateUserLastLoginDate(user.id, now))

      // The event is always filed under the default organization, whatever organizations the user
      // belongs to.
      _ <- ZIO.foreach(optUser) { user =>
             auditLogService.createAuditLogEvent(
               CreateEvent(
                 `type` = EventType.Admin.User.Login,
                 message = s"User ${user.email} logged in",
                 service = Service.AdminPortal,
                 organization = OrganizationId.defaultOrg,
                 whodunnit = user.email,
                 resourceId = ResourceId.Admin.User(user.id),
                 diff = List.empty,
                 reason = None
               )
             )
           }
    } yield ()

  /**
   * Adds the user as a non-admin. Errors are logged and then dropped, so a failure here never
   * stops the login.
   */
  private def addUserToOrganization(email: Email) =
    addUsers
      .addUserToOrganization(email, OrganizationId.defaultOrg, admin = false)
      .tapError(err => ZIO.logError(err.message))
      .ignore

  /**
   * All optional profile fields are None and the flag is false. A creation error becomes None
   * after logging, and the organization add still runs.
   */
  private def createUser(email: Email) =
    for {
      user <- users
                .createUser(email, None, None, None, None, None, None, None, false)
                .tapError(err => ZIO.logError(err.message))
                .option
      _    <- addUserToOrganization(email)
    } yield user

}
