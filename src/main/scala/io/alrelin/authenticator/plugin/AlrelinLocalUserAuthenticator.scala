/*
 * Authenticates pac4j username/password credentials against locally stored users. validate treats
 * the username as an Email and the password as a non-empty UnsecurePassword. It then runs
 * checkCredentialsAgainstDB to completion on the supplied ZIO runtime and attaches the resulting
 * LocalUserProfile. A missing user fails with AccountNotFoundException, while a missing stored
 * hash or a password mismatch fails with BadCredentialsException.
 */
package io.alrelin.authenticator.plugin

import io.alrelin.admin.repository.UserRepository
import io.alrelin.authenticator.AlrelinUserProfile.LocalUserProfile
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.{PasswordHashingService, UnsecurePassword}
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import org.pac4j.core.context.CallContext
import org.pac4j.core.credentials.authenticator.Authenticator as Pac4jAuthenticator
import org.pac4j.core.credentials.{Credentials, UsernamePasswordCredentials}
import org.pac4j.core.exception.{AccountNotFoundException, BadCredentialsException, CredentialsException}
import zio.{IO, Runtime, Unsafe, ZIO}

import java.util.Optional

/** Pac4J authenticator. It will try to find the user in the database and check its password. If the user is not found
  * or the password is wrong, it will throw an exception.
  */
class AlrelinLocalUserAuthenticator(
    userRepository: UserRepository,
    passwordHashingService: PasswordHashingService,
    runtime: Runtime[Any]
) extends Pac4jAuthenticator {

  override def validate(ctx: CallContext, creds: Credentials): Optional[Credentials] = {
    val credentials = creds.asInstanceOf[UsernamePasswordCredentials]
    // A null username is rejected first; otherwise the username is wrapped as an Email without
    // further checks here.
    val email: Email = Email
      .unsafeWrap(Option(credentials.getUsername).getOrElse(throw new BadCredentialsException("Invalid credentials: username can't be null")))
    // An empty password fails with BadCredentialsException before any repository lookup happens.
    val rawPassword = NonEmptyString
      .make(credentials.getPassword)
      .toOption
      .map(UnsecurePassword.from)
      .getOrElse(throw new BadCredentialsException("Invalid credentials: password can't be empty"))

    // pac4j expects a synchronous result, so the check is run to completion here
    val userProfile =
      Unsafe.unsafe { implicit unsafe =>
        // getOrThrow rethrows the effect's CredentialsException, so pac4j receives the same
        // exceptions as the LDAP path.
        runtime.unsafe
          .run(checkCredentialsAgainstDB(email, rawPassword))
          .getOrThrow()
      }

    credentials.setUserProfile(userProfile)
    Optional.of(credentials)
  }

  private[authenticator] def checkCredentialsAgainstDB(
      email: Email,
      rawPassword: UnsecurePassword
  ): IO[CredentialsException, LocalUserProfile] =
    userRepository
      .findByEmail(email)
      .someOrFail(new AccountNotFoundException(s"$email not found"))
      .flatMap { user =>
        user.password match {
          case Some(password) =>
            // Compare the passwords
            if (passwordHashingService.matches(plaintextPassword = rawPassword, hashedPassword = password)) {
              // Local users never receive groups.
              val groups = Set.empty[String]
              ZIO.succeed(LocalUserProfile(Email.unwrap(email), groups))
            } else ZIO.fail(new BadCredentialsException(s"Invalid credentials for: $email"))
          // A user without a stored password, for example one meant for LDAP or SSO, cannot log in
          // through this authenticator.
          case None =>
            ZIO.fail(
              new BadCredentialsException(
                s"$email has no password configured. Please set a password for this user or configure LDAP/SSO"
              )
            )
        }
      }
}
