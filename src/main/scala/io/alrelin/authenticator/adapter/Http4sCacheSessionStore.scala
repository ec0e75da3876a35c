/*
 * Keeps pac4j session attributes in a pluggable SessionCacheStore. Each session is identified by a
 * random UUID carried in a "pac4jSessionId" request attribute or cookie. Http4sCacheSessionStore
 * resolves or creates that id, then runs the store's ZIO effects synchronously, because pac4j's
 * SessionStore methods return plain values. InMemorySessionCacheStore holds each session's
 * attribute map in a TrieMap. DbSessionCacheStore Java-serializes each value to bytes before
 * passing it to SessionValueRepository, and deserializes on the way back.
 */
package io.alrelin.authenticator.adapter

import io.alrelin.admin.repository.SessionValueRepository
import org.pac4j.core.context.{Cookie, WebContext}
import org.pac4j.core.context.session.SessionStore
import org.slf4j.{Logger, LoggerFactory}
import zio.{Task, Unsafe, ZIO, ZLayer}

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}
import java.util.{Optional, UUID}
import scala.jdk.CollectionConverters.*

/**
 * Contract keyed by session id. Both implementations report a session with no attributes as None
 * from get, not as an empty map.
 */
trait SessionCacheStore {

  def getValue(session: String, key: String): Task[Option[AnyRef]]

  def get(session: String): Task[Option[Map[String, AnyRef]]]

  def deleteSession(session: String): Task[Boolean]

  def updateValue(session: String, key: String, value: AnyRef): Task[Unit]

  def update(session: String, value: Map[String, AnyRef]): Task[Unit]

}

object SessionCacheStore {

  def inMemory: zio.ULayer[InMemorySessionCacheStore] = ZLayer.succeed(new InMemorySessionCacheStore)
  def db: ZLayer[SessionValueRepository, Nothing, DbSessionCacheStore] =
    ZLayer.fromFunction(new DbSessionCacheStore(_))
}

class DbSessionCacheStore(repository: SessionValueRepository) extends SessionCacheStore {

  /**
   * Any deserialization problem, such as corrupt bytes or a class missing from the classpath,
   * surfaces as a failed Task rather than a thrown exception.
   */
  private def read(data: Array[Byte]): Task[AnyRef] =
    ZIO.attempt {
      val inputArray  = ByteArrayInputStream(data)
      val inputObject = ObjectInputStream(inputArray)
      val result      = inputObject.readObject()
      inputObject.close()
      result
    }

  private def write(ref: AnyRef): Task[Array[Byte]] =
    ZIO.attempt {
      val outputArray  = new ByteArrayOutputStream()
      val outputObject = new ObjectOutputStream(outputArray)
      outputObject.writeObject(ref)
      outputObject.flush()
      val result = outputArray.toByteArray
      outputObject.close()
      result
    }

  /**
   * Every value is serialized before the repository is touched, so one unserializable value fails
   * the whole update and nothing is written.
   */
  override def update(session: String, value: Map[String, AnyRef]): Task[Unit] =
    for {
      data <- ZIO.foreach(value)((k, v) => write(v).map(k -> _))
      _    <- repository.update(session, data.toMap)
    } yield ()

  override def getValue(session: String, key: String): Task[Option[AnyRef]] =
    repository.getValue(session, key).flatMap(r => ZIO.foreach(r)(read))

  /**
   * An empty result becomes None, matching the in-memory store, so renewSession does not copy an
   * empty session.
   */
  override def get(session: String): Task[Option[Map[String, AnyRef]]] =
    for {
      data   <- repository.get(session)
      result <- ZIO.foreach(data) { case (k, v) => read(v).map(value => k -> value) }
    } yield if (result.isEmpty) None else Some(result)

  override def deleteSession(key: String): Task[Boolean] = repository.deleteSession(key)

  override def updateValue(session: String, key: String, value: AnyRef): Task[Unit] =
    // The repository's result is discarded so the signature matches the trait's Task[Unit].
    write(value).flatMap(data => repository.updateValue(session, key, data)).map(_ => ())

}

class InMemorySessionCacheStore extends SessionCacheStore {
  /**
   * Values are immutable maps replaced as a whole, so concurrent writers to one session rely on
   * the compare-and-swap in insertOrUpdate rather than on locks.
   */
  private val cache: scala.collection.concurrent.TrieMap[String, Map[String, AnyRef]] =
    scala.collection.concurrent.TrieMap.empty

  override def update(session: String, value: Map[String, AnyRef]): Task[Unit] =
    ZIO.succeed(cache.update(session, value))

  override def getValue(session: String, key: String): Task[Option[AnyRef]] =
    ZIO.succeed(cache.get(session).flatMap(_.get(key)))

  override def get(session: String): Task[Option[Map[String, AnyRef]]] =
    // A session whose keys were all removed by null writes still has an entry, but is reported as
    // absent.
    ZIO.succeed(cache.get(session).filter(_.nonEmpty))

  override def deleteSession(key: String): Task[Boolean] =
    ZIO.succeed(cache.remove(key)).map(_.isDefined)

  override def updateValue(session: String, key: String, value: AnyRef): Task[Unit] =
    ZIO.succeed {
      // a null value removes the key from the session
      val _ = if (value == null) {
        insertOrUpdate(cache)(session)(Map.empty, m => m.removed(key))
      } else {
        insertOrUpdate(cache)(session)(Map(key -> value), m => m + (key -> value))
      }
    }

  // Inserts the value if absent, otherwise retries a compare-and-swap update until it succeeds
  @annotation.tailrec
  private def insertOrUpdate[K, V](map: scala.collection.concurrent.Map[K, V])(
      key: K
  )(insert: V, update: V => V): Unit =
    map.putIfAbsent(key, insert) match
      // Example: session "s" holds Map(a -> 1) and we add b -> 2. If another thread stores Map(a
      // -> 1, c -> 3) first, replace fails, and the recursive call rereads that map and retries.
      // This yields Map(a -> 1, b -> 2, c -> 3).
      case Some(prev) => if (!map.replace(key, prev, update(prev))) insertOrUpdate(map)(key)(insert, update) else ()
      case None       => ()

}

class Http4sCacheSessionStore[F[_]](
    maxAge: Option[Int] = None,
    domain: Option[String] = None,
    path: Option[String] = Some("/"),
    secure: Boolean = false,
    httpOnly: Boolean = false,
    cache: SessionCacheStore
) extends SessionStore {

  private val logger: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * The request attribute is checked before the cookie because a freshly created id is only in the
   * response cookie. Without it, a second call in the same request would create another session.
   */
  override def getSessionId(context: WebContext, createSession: Boolean): Optional[String] = {
    val id = scalaOption(context.getRequestAttribute("pac4jSessionId")) match
      case Some(sessionId) => sessionId.toString
      case None =>
        context.getRequestCookies.asScala.find(cookie => cookie.getName == "pac4jSessionId") match
          case Some(cookie) => cookie.getValue
          // Creating a session needs an Http4sWebContext to add the response cookie; any other
          // context type fails this cast.
          case None         => if (createSession) createSessionId(context.asInstanceOf[Http4sWebContext[F]]) else null

    logger.debug(s"getOrCreateSessionId - $id")
    Optional.ofNullable(id)
  }

  /**
   * Cookie attributes come from the constructor, with path defaulting to "/". The request
   * attribute lets later lookups in the same request find the id.
   */
  private def createSessionId(context: Http4sWebContext[F]): String = {
    val id     = UUID.randomUUID().toString
    val cookie = Cookie("pac4jSessionId", id)
    context.setRequestAttribute("pac4jSessionId", id)
    maxAge.foreach(cookie.setMaxAge)
    domain.foreach(cookie.setDomain)
    path.foreach(cookie.setPath)
    cookie.setSecure(secure)
    cookie.setHttpOnly(httpOnly)
    context.addResponseCookie(cookie)
    id
  }

  /**
   * Blocks the calling thread until the effect completes; a failed effect is rethrown as a
   * FiberFailure.
   */
  private def runEffect[A](effect: => Task[A]): A =
    Unsafe.unsafe { implicit unsafe =>
      zio.Runtime.default.unsafe
        .run(effect)
        .getOrThrowFiberFailure()
    }

  override def get(context: WebContext, key: String): Optional[AnyRef] = {
    val sessionId = getSessionId(context, false)
    // Optional.map turns a null result into an empty Optional, so a missing key and a missing
    // session look the same.
    sessionId.map[AnyRef](sid => runEffect(cache.getValue(sid, key)).orNull)
  }

  override def set(context: WebContext, key: String, value: AnyRef): Unit = {
    // get() cannot fail here: with createSession true, getSessionId always yields an existing or
    // newly created id.
    val sessionId = getSessionId(context, true).get()
    runEffect(cache.updateValue(sessionId, key, value))
  }

  override def destroySession(context: WebContext): Boolean = {
    val sessionId = getSessionId(context, false)
    // The request attribute and cookie are cleared only when the store reports a deletion. For the
    // in-memory store, an unknown id leaves them in place and returns false.
    scalaOption(sessionId).map(r => runEffect(cache.deleteSession(r.toString))) match
      case Some(true) =>
        context.setRequestAttribute("pac4jSessionId", null)
        context.asInstanceOf[Http4sWebContext[F]].removeResponseCookie("pac4jSessionId")
        true
      case _ => false
  }

  override def getTrackableSession(context: WebContext): Optional[AnyRef] = {
    logger.debug("getTrackableSession")
    getSessionId(context, false).asInstanceOf[Optional[AnyRef]]
  }

  override def buildFromTrackableSession(context: WebContext, trackableSession: Any): Optional[SessionStore] = {
    context.setRequestAttribute("pac4jSessionId", trackableSession.toString)
    Optional.of(this)
  }

  override def renewSession(context: WebContext): Boolean = {
    val oldSessionId = getSessionId(context, false)
    // Data must be read before destroySession, which deletes it.
    val oldData      = oldSessionId.flatMap(sid => Optional.ofNullable(runEffect(cache.get(sid)).orNull))
    this.destroySession(context)
    // Runs even if destroySession returned false, and overwrites the request attribute with the
    // new id.
    val newSessionId = createSessionId(context.asInstanceOf[Http4sWebContext[F]])
    if (oldData.isPresent) {
      runEffect(cache.update(newSessionId, oldData.get()))
    }
    logger.debug(s"Renewed session: $oldSessionId -> $newSessionId")
    true
  }

  private def scalaOption(o: Optional[_]): Option[Any] = if (o.isPresent) Some(o.get) else None
}
