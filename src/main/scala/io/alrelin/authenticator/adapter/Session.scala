package io.alrelin.authenticator.adapter

import cats.effect.SyncIO
import io.circe.Json
import org.typelevel.vault.Key

type Session = Json

object Session {

  /**
   * The session that came with the request.
   */
  val requestAttr: Key[Session] = Key.newKey[SyncIO, Session].unsafeRunSync()

  /**
   * The edits to apply to the session once the response is sent.
   */
  val responseAttr: Key[Option[Session] => Option[Session]] = Key.newKey[SyncIO, Option[Session] => Option[Session]].unsafeRunSync()
}
