/*
 * Console message signalling readiness, identified by the site id it carries.
 */
package unnamed

case class AgentConsoleReady(siteId: String) extends ConsoleMsg
