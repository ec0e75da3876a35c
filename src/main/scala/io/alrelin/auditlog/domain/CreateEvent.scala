/*
 * Describes an audit event for AuditLogService. The sealed event types, services and resource ids
 * each carry the string that is written to the database, so a new case needs its own string.
 */
package io.alrelin.auditlog.domain

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.circe.Json

import java.util.UUID

sealed abstract class EventType(val name: String)

object EventType {
  object Admin {
    object User {
      case object Login extends EventType("admin.user.login")
    }
  }
}

enum Service(val name: String) {
  case AdminPortal extends Service("admin-portal")
}

sealed abstract class ResourceId(val resourceType: String, val id: String)

object ResourceId {
  object Admin {
    /**
     * The id column holds the UUID as its toString text.
     */
    final case class User(userId: UUID) extends ResourceId("admin.user", userId.toString)
  }
}

final case class CreateEvent(
    `type`: EventType,
    message: String,
    service: Service,
    organization: OrganizationId,
    whodunnit: Email,
    resourceId: ResourceId,
    diff: List[Json],
    reason: Option[String]
)
