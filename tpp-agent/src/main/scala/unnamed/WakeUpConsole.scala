/*
 * Defines WakeUpConsole, an empty case class usable wherever a ConsoleMsg is expected.
 */
package unnamed

case class WakeUpConsole() extends ConsoleMsg
