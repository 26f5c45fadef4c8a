package unnamed

/**
 * The command processor that CmdProcHandler started.
 */
case class CmdProcRunning(process: Process)
