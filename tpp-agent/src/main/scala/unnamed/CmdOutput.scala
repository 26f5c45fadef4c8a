package unnamed

/**
 * Console text for the consumer, usually ending in a newline.
 */
case class CmdOutput(lines: String) extends ConsoleMsg
