/*
 * Runs JDBC work as ZIO effects. transaction takes a connection from the DataSource, turns off
 * auto-commit, runs the function, then commits or rolls back, and closes the connection. The
 * instance methods query, update and execute each get a transaction of their own. The companion's
 * query and update work on a live Connection instead, so code inside transaction can run several
 * statements that commit or roll back together. Both bind their parameters through prepare.
 */
package io.alrelin.admin.repository

import org.postgresql.ds.PGSimpleDataSource
import zio.{Task, ZIO}

import java.sql.{Connection, PreparedStatement, ResultSet, Timestamp}
import java.time.Instant
import javax.sql.DataSource
import scala.collection.mutable.ListBuffer

/**
 * JDBC access to PostgreSQL: every call runs in its own transaction on the blocking pool, and
 * values are always passed as statement parameters.
 */
final class Database(dataSource: DataSource) {

  /**
   * The function runs on the blocking pool because JDBC holds the thread. A Throwable from f or
   * from commit rolls the work back and is rethrown, so the Task fails with it. close runs on
   * success and on failure.
   */
  def transaction[A](f: Connection => A): Task[A] =
    ZIO.attemptBlocking {
      val connection = dataSource.getConnection
      try {
        connection.setAutoCommit(false)
        val result = f(connection)
        connection.commit()
        result
      } catch {
        case e: Throwable =>
          connection.rollback()
          throw e
      } finally connection.close()
    }

  def query[A](sql: String, params: Matchable*)(row: ResultSet => A): Task[List[A]] =
    transaction(Database.query(_, sql, params*)(row))

  def update(sql: String, params: Matchable*): Task[Int] = transaction(Database.update(_, sql, params*))

  /**
   * Runs a script of several statements, such as schema.sql.
   */
  def execute(script: String): Task[Unit] = transaction(_.createStatement().execute(script)).unit
}

object Database {

  def apply(url: String, user: String, password: String): Database = {
    val dataSource = new PGSimpleDataSource
    dataSource.setUrl(url)
    dataSource.setUser(user)
    dataSource.setPassword(password)
    new Database(dataSource)
  }

  /**
   * The row function must read only the current row and must not move the cursor itself. An empty
   * result gives Nil.
   */
  def query[A](connection: Connection, sql: String, params: Matchable*)(row: ResultSet => A): List[A] = {
    val resultSet = prepare(connection, sql, params).executeQuery()
    val rows      = ListBuffer.empty[A]
    while (resultSet.next()) rows += row(resultSet)
    rows.toList
  }

  def update(connection: Connection, sql: String, params: Matchable*): Int = prepare(connection, sql, params).executeUpdate()

  /**
   * JDBC counts parameters from 1, so params(0) fills the first ?. An Instant is bound as a
   * TIMESTAMP. Any Seq becomes a text[] of its elements' toString, so List("a", "b") binds as
   * {a,b}. A null, which callers pass through orNull, matches neither type pattern and reaches
   * setObject like any other value.
   */
  private def prepare(connection: Connection, sql: String, params: Seq[Matchable]): PreparedStatement = {
    val statement = connection.prepareStatement(sql)
    params.zipWithIndex.foreach {
      case (instant: Instant, i)     => statement.setTimestamp(i + 1, Timestamp.from(instant))
      case (values: Seq[?], i)       => statement.setArray(i + 1, connection.createArrayOf("text", values.map(_.toString).toArray))
      case (value, i)                => statement.setObject(i + 1, value)
    }
    statement
  }
}
