/*
 * A field-less case class, so all instances compare equal.
 */
package unnamed

case class Monitor()
