/*
 * Message with no fields; any two instances compare equal.
 */
package unnamed

case class TppDeviceID ()
