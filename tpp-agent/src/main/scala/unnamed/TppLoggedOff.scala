/*
 * No fields, so all instances are equal under case-class equality.
 */
package unnamed

case class TppLoggedOff()
