package unnamed

/**
 * The watchdog's console is ready; the agent's is AgentConsoleReady.
 */
case class ConsoleReady(siteId: String) extends ConsoleMsg
