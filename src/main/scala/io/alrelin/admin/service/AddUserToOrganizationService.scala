/*
 * Adds a user, found by email, to an organization with a single INSERT ... SELECT. An unknown
 * email inserts nothing and still succeeds. A membership that already exists keeps its admin flag.
 */
package io.alrelin.admin.service

import io.alrelin.admin.repository.Database
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import zio.IO

class AddUserToOrganizationService(db: Database) {

  def addUserToOrganization(email: Email, organizationId: OrganizationId, admin: Boolean): IO[AdminServiceError, Unit] =
    AdminServiceError.from(
      db.update(
        """INSERT INTO organization_members (organization_id, user_id, admin)
          |SELECT ?, id, ? FROM users WHERE email = ?
          |ON CONFLICT (organization_id, user_id) DO NOTHING""".stripMargin,
        organizationId.value,
        admin,
        Email.unwrap(email)
      ).unit
    )
}
