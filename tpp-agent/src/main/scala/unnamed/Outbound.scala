/*
 * Wraps a payload of any type as a ConnectionMsg case class.
 */
package unnamed

case class Outbound(payload: Any) extends ConnectionMsg
