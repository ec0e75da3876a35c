/*
 * Gives an organization's UUID its own type; services read value to bind it in SQL.
 */
package io.alrelin.core.domain.organization

import java.util.UUID

final case class OrganizationId(value: UUID)

object OrganizationId {

  /**
   * The organization that schema.sql creates.
   */
  val defaultOrg: OrganizationId = OrganizationId(UUID.fromString("00000000-0000-0000-0000-000000000001"))
}
