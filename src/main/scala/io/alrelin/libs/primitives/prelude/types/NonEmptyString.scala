/*
 * Wraps a String as a subtype that make accepts only when it is neither null nor empty.
 */
package io.alrelin.libs.primitives.prelude.types

opaque type NonEmptyString <: String = String

object NonEmptyString {
  def make(value: String): Either[String, NonEmptyString] =
    Option(value).filter(_.nonEmpty).toRight("The string must not be empty")
}
