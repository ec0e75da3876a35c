/*
 * Lists a user's organizations by joining organizations, organization_members and users on the
 * email. A user with no memberships, or an unknown email, gives an empty list. A database failure
 * becomes an AdminServiceError that carries the exception's message.
 */
package io.alrelin.admin.service

import io.alrelin.admin.repository.Database
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import zio.IO

import java.util.UUID

final case class Organization(id: OrganizationId, name: String)

class OrganizationService(db: Database) {

  /**
   * The organizations the user belongs to.
   */
  def findAll(email: Email): IO[AdminServiceError, List[Organization]] =
    AdminServiceError.from(
      db.query(
        """SELECT o.id, o.name FROM organizations o
          |JOIN organization_members m ON m.organization_id = o.id
          |JOIN users u ON u.id = m.user_id
          |WHERE u.email = ?""".stripMargin,
        Email.unwrap(email)
      )(row => Organization(OrganizationId(row.getObject("id", classOf[UUID])), row.getString("name")))
    )
}
