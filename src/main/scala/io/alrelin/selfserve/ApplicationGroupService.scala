/*
 * Keeps a user's application-group memberships in step with their external group names by handing
 * the shared GroupService routine the application tables.
 */
package io.alrelin.selfserve

import io.alrelin.admin.repository.Database
import io.alrelin.admin.service.GroupService
import io.alrelin.core.domain.values.Email
import zio.Task

class ApplicationGroupService(db: Database) {

  def synchronizeExternalGroups(email: Email, externalGroups: List[String]): Task[Unit] =
    GroupService.synchronize(db, "application_groups", "application_group_members", email, externalGroups)
}
