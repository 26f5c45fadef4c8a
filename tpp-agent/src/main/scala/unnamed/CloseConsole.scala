/*
 * A console message with no fields, so receivers match on its type alone.
 */
package unnamed

case class CloseConsole() extends ConsoleMsg
