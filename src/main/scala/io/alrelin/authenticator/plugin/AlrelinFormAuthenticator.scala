/*
 * Validates pac4j credentials by trying the local-user authenticator and then each LDAP
 * authenticator, stopping at the first that yields credentials. tryAuth wraps each authenticator
 * in a lazy Kleisli step that turns exceptions and empty results into ResultError values. The
 * steps are chained with <+>, so a Left from one step runs the next. validate runs the whole chain
 * and maps the outcome back to pac4j's Optional-or-throw contract.
 */
package io.alrelin.authenticator.plugin

import cats.data.{EitherT, Kleisli}
import cats.implicits.toSemigroupKOps
import cats.Eval
import io.alrelin.authenticator.plugin.AlrelinFormAuthenticator.{ResultError, TryAuth}
import org.pac4j.core.context.CallContext
import org.pac4j.core.credentials.authenticator.Authenticator
import org.pac4j.core.credentials.Credentials
import org.slf4j.LoggerFactory

import java.util.Optional
import scala.jdk.OptionConverters.RichOptional
import scala.util.Try

class AlrelinFormAuthenticator(localUsers: AlrelinLocalUserAuthenticator, ldap: Map[String, AlrelinLdapAuthenticator]) extends Authenticator {
    private val logger = LoggerFactory.getLogger(classOf[AlrelinFormAuthenticator])
    // Local users are tried first, then each LDAP authenticator in turn
    private val AuthFlow: TryAuth = ldap.toList.foldLeft(tryLocalUsers)((previousAlternative, ldapAuth) => {
        val (ldapName, ldapAuthenticator) = ldapAuth
        previousAlternative <+> tryLdap(ldapName, ldapAuthenticator)
    })
    
    override def validate(ctx: CallContext, creds: Credentials): Optional[Credentials] = {
        // For example, if local users throw and every LDAP returns empty, the result is
        // Optional.empty and not the local exception.
        AuthFlow.run(ctx -> creds).value.value match {
            case Right(creds) => Optional.of(creds)
            case Left(ResultError.Empty) => Optional.empty()
            case Left(ResultError.CredentialError(err)) => throw err
        }
    }
    
    private def tryLocalUsers: TryAuth = {
        tryAuth("Try to authenticate user on local users authenticator")(localUsers)
    }
    
    private def tryLdap(name: String, ldap: AlrelinLdapAuthenticator): TryAuth = {
        tryAuth(s"Try to authenticate user on Ldap[$name] authenticator")(ldap)
    }
    
    private def tryAuth(log: String)(authenticator: Authenticator): TryAuth = Kleisli {
        case (ctx, creds) =>
            // Eval.always defers the call, so an authenticator runs only when every earlier step
            // returned Left.
            EitherT(Eval.always {
                val res = Try(authenticator.validate(ctx, creds)).toEither.map(_.toScala) match {
                    case Left(e) => Left(ResultError.CredentialError(e))
                    case Right(None) => Left(ResultError.Empty)
                    case Right(Some(credentials)) => Right(credentials)
                }
                logger.debug(s"$log => ${res.isRight}")
                res
            })
    }
}

object AlrelinFormAuthenticator {
    type TryAuth = Kleisli[[A] =>> EitherT[Eval, ResultError, A], (CallContext, Credentials), Credentials]
    
    sealed trait ResultError
    
    object ResultError {
        object Empty extends ResultError
        final case class CredentialError(e: Throwable) extends ResultError
    }
}
