/*
 * Watchdog entry point that builds its own actor system with only a ConsoleHandler and an admin
 * Client feeding it. It uses Agent's configuration and connector name, with no gate connection.
 */
package unnamed

import akka.actor.{ActorSystem, Props}
import mideBex.ConfigFileCheck

object main extends App with ConfigFileCheck {
  import Agent._
  val systemName = s"${config.clinicalSystem}Watchdog"

  println(s"Starting $systemName as " + System.getProperty("user.name") + "\n")

  val system = ActorSystem(s"${systemName}_${config.siteId}")

  val consoleHandler = system.actorOf(Props(classOf[ConsoleHandler], config.siteId, systemName, ConsoleReady(config.siteId), None), "consoleHandler")

  system.actorOf(Props(classOf[Client],
    config.adminHostname,
    config.adminPort,
    config.ebusKey,
    consoleHandler,
    config.clientSettings), adminConnectorName)
}
