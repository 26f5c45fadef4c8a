package unnamed

import java.io.File

import akka.actor.Actor

import scala.concurrent.{Future, blocking}

/**
 * Starts the interactive command processor, its output and errors into CmdProcOutputFile, and
 * tells its parent when it ends.
 */
class CmdProcHandler extends Actor {
  import context.dispatcher

  var proc: Option[Process] = None

  def receive = {
    case StartCmdProc =>
      val p = new ProcessBuilder("cmd", "/Q", "/K").redirectErrorStream(true)
        .redirectOutput(new File(CmdProcOutputFile.name)).start()
      proc = Some(p)
      sender() ! CmdProcRunning(p)
      val parent = context.parent
      Future(blocking(p.waitFor())).foreach(_ => parent ! CmdProcStopped)

    case CloseConsole => proc.foreach(_.destroy())
  }
}
