/*
 * Issues and rotates refresh tokens signed with RS512. Each token is a JWT whose claim holds only
 * a random UUID, and the user it stands for is kept in a RefreshTokenStore keyed by the token.
 * Refreshing checks the signature, looks the user up, removes the old token and stores a fresh one
 * for the same user. The layer builds the live service when refresh tokens are enabled in config,
 * and the no-op service otherwise.
 */
package io.alrelin.authenticator

import io.circe.Codec
import io.circe.Json
import io.circe.derivation.ConfiguredCodec
import io.alrelin.authenticator.config.AuthenticationConfig
import io.alrelin.config.utils.PEMUtils
import io.alrelin.core.domain.values.Email
import pdi.jwt.JwtAlgorithm
import pdi.jwt.JwtCirce
import pdi.jwt.JwtClaim
import pdi.jwt.JwtHeader
import zio.Random
import zio.Task
import zio.ZIO
import zio.ZLayer

import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey

final case class RefreshToken(content: String)

final case class User(username: String, sub: String, email: Email, roles: Set[String], data: Map[String, Json])

object User {
  implicit val userCodec: Codec[User] = ConfiguredCodec.derived[User]
}

trait RefreshTokenService {
  def generate(user: User): Task[Option[RefreshToken]]

  /** Given a refresh token, returns a new refresh token and the user data. Returns None if the refresh token is not
    * known, fails if its signature is invalid.
    */
  def refresh(refreshToken: RefreshToken): Task[Option[(RefreshToken, User)]]
}

class RefreshTokenServiceLive(privateKey: RSAPrivateKey, publicKey: RSAPublicKey, store: RefreshTokenStore)
    extends RefreshTokenService {

  /**
   * The live service always yields Some; None comes only from the noop service.
   */
  override def generate(user: User): Task[Option[RefreshToken]] = {
    generateTask(user).map(Some(_))
  }

  private def generateTask(user: User): Task[RefreshToken] = {
    for {
      id    <- Random.nextUUID
      // The claim carries just a random id, so no user data is in the token; the store holds the
      // user.
      token = forgeToken(Json.obj("id" -> Json.fromString(id.toString)))
      _     <- store.set(token, user)
    } yield token
  }

  private def forgeToken(content: Json): RefreshToken = {
    val claim         = JwtClaim(content.noSpaces)
    val headers       = JwtHeader(Some(JwtAlgorithm.RS512))
    // Signed with the RSA private key; refresh checks it with the matching public key.
    val encodedClaims = JwtCirce.encode(headers, claim, privateKey)
    RefreshToken(encodedClaims)
  }

  override def refresh(refreshToken: RefreshToken): Task[Option[(RefreshToken, User)]] = {
    for {
      _       <- ZIO
                   .attempt {
                     // Throws on a bad signature, failing the task before the store is read.
                     JwtCirce.validate(refreshToken.content, publicKey)
                   }
      // An unknown token gives None, so the foreach below yields None without writing to the
      // store.
      userOpt <- store.get(refreshToken)
      result  <- ZIO.foreach(userOpt) { user =>
                   (store.remove(refreshToken) *> generateTask(user)).map(token => (token, user))
                 }
    } yield result
  }

}

object RefreshTokenService {
  def live: ZLayer[AuthenticationConfig & RefreshTokenStore, Nothing, RefreshTokenService] = {
    ZLayer {
      for {
        config <- ZIO.service[AuthenticationConfig]
        store  <- ZIO.service[RefreshTokenStore]
      } yield
        // Both keys are read only when enabled, so a disabled setup never parses the PEM settings.
        if (config.refreshToken.enabled)
          RefreshTokenServiceLive(
            PEMUtils.getPrivateKey(config.jwt.rsaPrivateKey),
            PEMUtils.getPublicKey(config.jwt.rsaPublicKey),
            store
          )
        else noop
    }
  }

  /**
   * Both calls succeed with None, so callers treat the disabled case as an unknown token.
   */
  val noop: RefreshTokenService = new RefreshTokenService {
    override def generate(user: User): Task[Option[RefreshToken]]                    = ZIO.succeed(None)
    override def refresh(refreshToken: RefreshToken): Task[Option[(RefreshToken, User)]] = ZIO.succeed(None)
  }
}
