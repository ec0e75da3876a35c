package io.alrelin.admin.service

import io.alrelin.admin.repository.Database
import io.alrelin.core.domain.values.Email
import zio.Task

class GroupService(db: Database) {

  def synchronizeExternalGroups(email: Email, externalGroups: List[String]): Task[Unit] =
    GroupService.synchronize(db, "groups", "group_members", email, externalGroups)
}

object GroupService {

  /**
   * Afterwards the user is a member of exactly those groups of `groupTable` whose external_groups
   * hold one of the given names; memberships of groups that map no external group stay as they are.
   */
  def synchronize(db: Database, groupTable: String, memberTable: String, email: Email, externalGroups: List[String]): Task[Unit] =
    db.transaction { connection =>
      Database.update(
        connection,
        s"""DELETE FROM $memberTable m USING users u WHERE m.user_id = u.id AND u.email = ?
           |AND m.group_id NOT IN (SELECT id FROM $groupTable WHERE external_groups && ? OR external_groups = '{}')""".stripMargin,
        Email.unwrap(email),
        externalGroups
      )
      Database.update(
        connection,
        s"""INSERT INTO $memberTable (group_id, user_id)
           |SELECT g.id, u.id FROM $groupTable g, users u WHERE u.email = ? AND g.external_groups && ?
           |ON CONFLICT (group_id, user_id) DO NOTHING""".stripMargin,
        Email.unwrap(email),
        externalGroups
      )
    }.unit
}
