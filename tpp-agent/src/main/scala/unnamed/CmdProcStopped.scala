package unnamed

/**
 * The command processor has ended; also sent as its companion.
 */
case class CmdProcStopped(text: String) extends ConsoleMsg
