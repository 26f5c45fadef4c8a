/*
 * Field-less ConsoleMsg message; all instances are equal, so it serves as a signal.
 */
package unnamed

case class StopReader() extends ConsoleMsg
