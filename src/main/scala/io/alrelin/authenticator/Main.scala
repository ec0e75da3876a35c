/*
 * Starts the authenticator. run takes the config file path from the first argument and loads the
 * HOCON config. serve then opens PostgreSQL and applies schema.sql. It builds the repositories and
 * services, and all the database-backed ones share one Database. These go to
 * AuthenticatorLayer.layer, and serve starts an Ember HTTP server on the AuthenticatorServer
 * endpoints. The server lives in a scope that ZIO.never keeps open, so the program runs until it
 * is interrupted.
 */
package io.alrelin.authenticator

import com.comcast.ip4s.{Host, Port}
import fs2.io.net.Network
import io.alrelin.admin.repository.{Database, RefreshTokenRepository, SessionValueRepository, UserRepository}
import io.alrelin.admin.service.{AddUserToOrganizationService, GroupService, OrganizationService, UserService}
import io.alrelin.audit.service.AuditLogService
import io.alrelin.authenticator.config.AuthenticationConfig
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.service.password.PasswordHashingService
import io.alrelin.selfserve.ApplicationGroupService
import org.http4s.ember.server.EmberServerBuilder
import zio.interop.catz.*
import zio.{Scope, Task, ZEnvironment, ZIO, ZIOAppDefault, ZLayer}

import scala.io.Source

/**
 * Starts the service: `Main <config file>`.
 */
object Main extends ZIOAppDefault {

  /**
   * Opens PostgreSQL and applies schema.sql.
   */
  def openDatabase(config: ConsoleConfig.Database): Task[Database] = {
    val database = Database(config.url, config.user, config.password)
    // The script runs on every start, before the Database is handed out, so every service gets a
    // database the script has already run against. A missing resource or a failing script fails
    // startup.
    ZIO.attempt(Source.fromResource("schema.sql").mkString).flatMap(database.execute).as(database)
  }

  /**
   * The services of the wider program that AuthenticatorLayer.Env asks for, over PostgreSQL.
   */
  val services: ZLayer[
    ConsoleConfig,
    Throwable,
    RefreshTokenRepository & SessionValueRepository & GroupService & UserService & AddUserToOrganizationService &
      OrganizationService & PasswordHashingService & UserRepository & AuditLogService & ApplicationGroupService
  ] = ZLayer.fromZIOEnvironment(
    ZIO.serviceWithZIO[ConsoleConfig](config => openDatabase(config.database)).map { db =>
      // The same UserRepository instance is given to UserService and also added to the environment
      // on its own.
      val users = new UserRepository(db)
      ZEnvironment(new RefreshTokenRepository(db))
        .add(new SessionValueRepository(db))
        .add(new GroupService(db))
        .add(new UserService(db, users))
        .add(new AddUserToOrganizationService(db))
        .add(new OrganizationService(db))
        .add(new PasswordHashingService)
        .add(users)
        .add(new AuditLogService(db))
        .add(new ApplicationGroupService(db))
    }
  )

  val layer: ZLayer[ConsoleConfig & Scope, Throwable, AuthenticationService & AuthenticationConfig & RefreshTokenService & RefreshTokenStore] =
    (ZLayer.environment[ConsoleConfig & Scope] ++ services) >>> AuthenticatorLayer.layer

  def serve(config: ConsoleConfig): Task[Nothing] =
    ZIO.scoped {
      (for {
        routes <- AuthenticatorServer.endpoints[AuthenticatorServer.Env]
        // A host or port that does not parse throws IllegalArgumentException before the server is
        // built. The server is released when the surrounding scope closes.
        _      <- EmberServerBuilder
                    .default[Task](using summon, Network.forAsync[Task])
                    .withHost(Host.fromString(config.host).getOrElse(throw new IllegalArgumentException(s"Bad host ${config.host}")))
                    .withPort(Port.fromInt(config.port).getOrElse(throw new IllegalArgumentException(s"Bad port ${config.port}")))
                    .withHttpApp(routes.orNotFound)
                    .build
                    .toScopedZIO
        _      <- ZIO.logInfo(s"Listening on ${config.host}:${config.port}")
        // Never completes, which keeps the scope, and so the server, open.
        never  <- ZIO.never
      } yield never).provideSome[Scope](ZLayer.succeed(config), layer)
    }

  override def run: ZIO[Any & zio.ZIOAppArgs & Scope, Any, Any] =
    for {
      args   <- getArgs
      // With no argument, startup fails with the usage message.
      path   <- ZIO.fromOption(args.headOption).orElseFail(new IllegalArgumentException("Usage: Main <config file>"))
      config <- ConsoleConfig.load(path)
      _      <- serve(config)
    } yield ()
}
