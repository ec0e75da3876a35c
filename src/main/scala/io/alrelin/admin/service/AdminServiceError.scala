/*
 * Turns a Task's failure into its message, or into the exception's class name when the message is
 * null.
 */
package io.alrelin.admin.service

import zio.{IO, Task}

final case class AdminServiceError(message: String)

object AdminServiceError {
  def from[A](task: Task[A]): IO[AdminServiceError, A] =
    task.mapError(e => AdminServiceError(Option(e.getMessage).getOrElse(e.getClass.getName)))
}
