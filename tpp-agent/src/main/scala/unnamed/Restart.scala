/*
 * Declares a connection message with no fields, matched by its ConnectionMsg type.
 */
package unnamed

case class Restart() extends ConnectionMsg
