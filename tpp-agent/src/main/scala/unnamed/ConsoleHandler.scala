package unnamed

import akka.actor.{Actor, ActorLogging, ActorRef, Props}
import visionTppComm.{DataRequest, PatRequest, SlotRequest}

/**
 * The admin Client's listener: runs the admin's console commands and answers with their output.
 */
class ConsoleHandler(siteId: String, systemName: String, readyMsg: ConsoleMsg, debugDataHandler: Option[ActorRef])
  extends Actor with ActorLogging {

  val cmdHandler = context.actorOf(Props(classOf[CmdHandler], self), "cmdHandler")

  def receive = {
    case ServerConnected | WakeUpConsole => Agent.sendToAdmin(readyMsg)
    case ServerDisconnected =>
    case msg @ (StartCmdProc | _: Cmd | _: CmdSeq) => cmdHandler ! msg
    case CloseConsole => context.actorSelection(cmdHandler.path / "cmdProcHandler") ! CloseConsole
    case msg @ (_: DataRequest | _: SlotRequest | _: PatRequest) => debugDataHandler.foreach(_ ! msg)
    case msg @ (_: CmdOutput | _: CmdSeqOutput | _: CmdProcStopped) => Agent.sendToAdmin(msg)
    case msg => log.info("{}: unknown message {}", systemName, msg)
  }
}
