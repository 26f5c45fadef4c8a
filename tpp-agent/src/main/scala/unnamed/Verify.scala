/*
 * Defines Verify, a field-less case class whose instances all compare equal.
 */
package unnamed

case class Verify()
