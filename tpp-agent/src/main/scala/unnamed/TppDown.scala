/*
 * Field-less case class, so it acts as a plain signal.
 */
package unnamed

case class TppDown()
