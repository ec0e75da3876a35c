/*
 * Authenticates username/password credentials against a fixed set of configured users, keyed by
 * unwrapped email. validate checks the username and delegates lookup and password comparison to
 * internalValidate. On success it attaches the in-memory profile to the same credentials object it
 * returns. Failures are pac4j exceptions, never an empty result.
 */
package io.alrelin.authenticator.plugin

import io.alrelin.authenticator.AlrelinUserProfile
import io.alrelin.authenticator.config.LocalUserConfig
import io.alrelin.authenticator.config.LocalUserConfig.LocalUser
import io.alrelin.core.domain.values.Email
import org.pac4j.core.context.CallContext
import org.pac4j.core.credentials.{Credentials, UsernamePasswordCredentials}
import org.pac4j.core.credentials.authenticator.Authenticator
import org.pac4j.core.exception.{AccountNotFoundException, BadCredentialsException}
import org.slf4j.LoggerFactory

import java.util.Optional

class AlrelinInMemoryAuthenticator(config: LocalUserConfig) extends Authenticator {
    private val logger = LoggerFactory.getLogger(classOf[AlrelinInMemoryAuthenticator])
    /**
     * toMap keeps the last user when two share an email.
     */
    private val inMemoryCredentials: Map[String, LocalUser] = config.users
        .map(u => Email.unwrap(u.email) -> u)
        .toMap
    
    override def validate(ctx: CallContext, creds: Credentials): Optional[Credentials] = {
        // Any other Credentials type fails here with a ClassCastException.
        val credentials = creds.asInstanceOf[UsernamePasswordCredentials]
        val username = Option(credentials.getUsername).getOrElse(throw new BadCredentialsException("Invalid credentials: username can't be null"))
        logger.debug("Attempting in memory authentication for: {}", credentials)
        credentials.setUserProfile(internalValidate(username, credentials.getPassword))
        Optional.of(credentials)
    }
    
    private[authenticator] def internalValidate(username: String, password: String): AlrelinUserProfile.InMemoryProfile = {
        inMemoryCredentials.get(username) match {
            // Scala == does not throw on null, so a null password fails against any non-null
            // configured password.
            case Some(expectedUser) if expectedUser.password == password =>
                new AlrelinUserProfile.InMemoryProfile(Email.unwrap(expectedUser.email), expectedUser.groups)
            case Some(_) =>
                throw new BadCredentialsException("Invalid credentials for: " + username)
            case None =>
                throw new AccountNotFoundException(username + " not found")
        }
    }
}
