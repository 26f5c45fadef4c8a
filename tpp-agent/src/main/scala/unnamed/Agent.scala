/*
 * Builds an agent's actor system from the typesafe config, naming it after the lowercased clinical
 * system and the site id. One Client actor connects to the gate and hands inbound traffic to a
 * GateRouter wrapping the supplied request receiver. A second Client connects to the admin
 * endpoint and feeds a ConsoleHandler that may use a debug-data actor. sendToGate and sendToAdmin
 * reach these connectors by their fixed top-level names and wrap messages in Outbound.
 */
package unnamed

import akka.actor.{ActorSystem, Props, ActorContext}
import com.typesafe.config.ConfigFactory

import scala.concurrent.duration.Duration
import scala.util.{Try, Failure, Success}

object Agent {
  /**
   * Reads version.txt one directory above the working directory using backslash separators,
   * joining CRLF lines with spaces; any read failure gives "unknown (message)" instead of
   * throwing.
   */
  val version = {
    val versionTry = Try {
      val src = scala.io.Source.fromFile(System.getProperty("user.dir") + """\..\version.txt""")
      val ver = src.mkString.replace("\r\n"," ")
      src.close
      ver
    }
    versionTry match {
      case Success(ver) => ver
      case Failure(e) => "unknown (" + e.getMessage + ")"
    }
  }

  // Configurations. Throws exception if value missing
  object config {
    val config =
      ConfigFactory.load()

    def clinicalSystem: String = config.getString("esb.agent.clinicalSystem").toLowerCase
    def siteId: String = config.getString("esb.agent.siteId")
    def gateHostname: String = config.getString("esb.agent.gateHostname")
    def gatePort: Int = config.getInt("esb.agent.gatePort")
    def adminHostname: String = config.getString("esb.agent.adminHostname")
    def adminPort: Int = config.getInt("esb.agent.adminPort")
    def ebusKey: String = config.getString("esb.ebusKey")
    /**
     * Converts each java Duration to a Scala Duration through nanoseconds, in the order reconnect
     * interval, heartbeat interval, heartbeat timeout.
     */
    def clientSettings: ClientSettings = ClientSettings(
      Duration.fromNanos(config.getDuration("esb.agent.connection.reConnectInterval").toNanos),
      Duration.fromNanos(config.getDuration("esb.agent.connection.heartbeatInterval").toNanos),
      Duration.fromNanos(config.getDuration("esb.agent.connection.heartbeatTimeout").toNanos)
    )
  }

  val gateConnectorName = "gateConnector"
  val adminConnectorName = "adminConnector"

  def sendToGate(msg: Any)(implicit ctx: ActorContext) {
    // The path must match the name passed to actorOf in createActorSystem, or the message goes to
    // dead letters.
    ctx.actorSelection("/user/" + gateConnectorName) ! Outbound(msg)
  }
  def sendToAdmin(msg: Any)(implicit ctx: ActorContext) {
    ctx.actorSelection("/user/" + adminConnectorName) ! Outbound(msg)
  }
}

class Agent {
  import Agent._
  val systemName = config.clinicalSystem + "Agent"

  println("\nStarting " + systemName + " as " + System.getProperty("user.name"))
  println("Version info: " + version)

  def createActorSystem(requestReceiver: Props, debugDataHandler: Option[Props]) {
    Try {
      // For clinicalSystem "Vision" and siteId "12" this gives "visionAgent_12".
      val system = ActorSystem(systemName + "_" + config.siteId)

      val gateRouter = system.actorOf(Props(classOf[GateRouter], requestReceiver, config.siteId), "gateRouter")

      system.actorOf(Props(classOf[Client], config.gateHostname, config.gatePort, config.ebusKey, gateRouter,
          config.clientSettings), gateConnectorName)
      
      val ddh = debugDataHandler.map(c => system.actorOf(c))
      val consoleHandler = system.actorOf(Props(classOf[ConsoleHandler], config.siteId, systemName, AgentConsoleReady(config.siteId), ddh), "consoleHandler")
      system.actorOf(Props(classOf[Client], config.adminHostname, config.adminPort, config.ebusKey,
        consoleHandler, config.clientSettings), adminConnectorName)
    } match {
      case Success(_) => // ok
      // Missing config keys throw inside the Try and end here too, exiting with status 1 after a
      // 30-second pause.
      case Failure(e) =>
        e.printStackTrace()
        Thread.sleep(30000)
        System.exit(1)
    }
  }
}
