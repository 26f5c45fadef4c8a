package unnamed

/**
 * Command line written to the running cmd process's stdin.
 */
case class Cmd(cmd: String) extends ConsoleMsg
