/*
 * Stores one audit_log row per CreateEvent, spreading the event's type, service, organization and
 * resource over separate columns.
 */
package io.alrelin.audit.service

import io.alrelin.admin.repository.Database
import io.alrelin.auditlog.domain.CreateEvent
import io.alrelin.core.domain.values.Email
import io.circe.Json
import zio.{UIO, ZIO}

class AuditLogService(db: Database) {

  /**
   * A failure to store the event is logged, never raised.
   */
  def createAuditLogEvent(event: CreateEvent): UIO[Unit] =
    // diff is stored as one JSON array: two Json values become [a,b] and an empty list becomes [].
    // An absent reason is bound as null.
    db.update(
      """INSERT INTO audit_log (event_type, message, service, organization_id, whodunnit, resource_type, resource_id, diff, reason)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?::jsonb, ?)""".stripMargin,
      event.`type`.name,
      event.message,
      event.service.name,
      event.organization.value,
      Email.unwrap(event.whodunnit),
      event.resourceId.resourceType,
      event.resourceId.id,
      Json.arr(event.diff*).noSpaces,
      event.reason.orNull
    ).unit
      .catchAll(e => ZIO.logErrorCause(s"Cannot store the audit event ${event.`type`.name}", zio.Cause.fail(e)))
}
