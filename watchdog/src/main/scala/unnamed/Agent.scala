/*
 * Starts the agent's actor system and wires two Client actors. The gate Client hands what it
 * receives to a GateRouter built around the caller's request receiver. The admin Client hands what
 * it receives to a ConsoleHandler. The companion object holds the version text and the settings
 * read from configuration. sendToGate and sendToAdmin find the two Clients by their fixed names
 * under /user, so they reach an actor only after one with that name has been created.
 */
package unnamed

import akka.actor.{ActorContext, ActorSystem, Props}
import com.typesafe.config.ConfigFactory
import scala.concurrent.duration.Duration
import scala.util.{Failure, Success, Try}

object Agent {
  val version: String = Try {
    // Reads version.txt from the parent of the working directory, joining the path with Windows
    // backslashes.
    val src = scala.io.Source.fromFile(System.getProperty("user.dir") + "\\..\\version.txt")
    // CRLF line breaks become spaces, so a multi-line file prints as one line.
    val ver = src.mkString.replace("\r\n", " ")
    src.close()
    ver
  } match {
    case Success(ver) => ver
    // An unreadable file does not stop startup; the version becomes "unknown (" plus the error
    // message.
    case Failure(e) => "unknown (" + e.getMessage + ")"
  }

  /**
   * The message is wrapped in Outbound and sent by path; if no actor has that name, Akka routes it
   * to dead letters.
   */
  def sendToGate(msg: Any)(implicit ctx: ActorContext): Unit = ctx.actorSelection(s"/user/$gateConnectorName") ! Outbound(msg)

  val gateConnectorName   = "gateConnector"
  def sendToAdmin(msg: Any)(implicit ctx: ActorContext): Unit = ctx.actorSelection(s"/user/$adminConnectorName") ! Outbound(msg)

  val adminConnectorName  = "adminConnector"

  object config {
    val config = ConfigFactory.load()

    def clinicalSystem  : String          = config.getString("esb.agent.clinicalSystem").toLowerCase
    def siteId          : String          = config.getString("esb.agent.siteId")

    def gateHostname    : String          = config.getString("esb.agent.gateHostname")
    def gatePort        : Int             = config.getInt(   "esb.agent.gatePort")

    def adminHostname   : String          = config.getString("esb.agent.adminHostname")
    def adminPort       : Int             = config.getInt(   "esb.agent.adminPort")

    def ebusKey         : String          = config.getString("esb.ebusKey")

    /**
     * Config durations are java.time values, converted to Scala durations through nanoseconds.
     */
    def clientSettings  : ClientSettings  = new ClientSettings(
      reConnectInterval = Duration.fromNanos(config.getDuration("esb.agent.connection.reConnectInterval").toNanos),
      heartbeatInterval = Duration.fromNanos(config.getDuration("esb.agent.connection.heartbeatInterval").toNanos),
      heartbeatTimeout  = Duration.fromNanos(config.getDuration("esb.agent.connection.heartbeatTimeout" ).toNanos))
  }
}

class Agent {
  import Agent._
  val systemName = s"${config.clinicalSystem}Agent"

  println(s"\nStarting $systemName as " + System.getProperty("user.name"))
  println("Version info: " + version)

  /**
   * Any exception while building the system is printed, then the process waits 30 seconds and
   * exits with status 1.
   */
  def createActorSystem(requestReceiver: Props, debugDataHandler: Option[Props]): Unit = Try {
    implicit val system: ActorSystem = ActorSystem(s"${systemName}_${config.siteId}")

    val gateRouter = system.actorOf(Props(classOf[GateRouter], requestReceiver, config.siteId), "gateRouter")
    system.actorOf( Props(classOf[Client],
      config.gateHostname,
      config.gatePort,
      config.ebusKey,
      gateRouter,
      config.clientSettings),
      gateConnectorName)

    val consoleHandler = {
      // When a debug data handler is given, it is started unnamed and passed to the ConsoleHandler
      // as an Option.
      val ddh = debugDataHandler.map(system.actorOf(_))
      system.actorOf(
        Props(classOf[ConsoleHandler],
          config.siteId,
          systemName,
          AgentConsoleReady(config.siteId),
          ddh),
        "consoleHandler")
    }
    system.actorOf( Props(classOf[Client],
      config.adminHostname,
      config.adminPort,
      config.ebusKey,
      consoleHandler,
      config.clientSettings),
      adminConnectorName)
  } match {
    case Success(_) =>
    case Failure(e) =>
      e.printStackTrace()
      Thread.sleep(30000) // wait before exiting
      System.exit(1)
  }
}
