package unnamed

import java.io._

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

import akka.actor.{Actor, ActorRef, actorRef2Scala}

class CmdOutputReader(outputConsumer: ActorRef) extends Actor {

  val timer = context.system.scheduler.schedule(1 second, 1 second, self, ReadOutput)

  override def postStop(): Unit = timer.cancel()
  
  /**
   * FileReader throws if the file is missing, so CmdHandler waits for it first.
   */
  val outReader = new FileReader(CmdProcOutputFile.name)
  val stdOut = new BufferedReader(outReader)

  def receive = {
    case ReadOutput if CmdProcOutputFile.exists =>
      val outLines =
        // At most 64 lines per tick; null reads are dropped.
        for (n <- (1 to 64); r = stdOut.readLine() if (r != null)) yield r
      if (!outLines.isEmpty) {
        val lines = outLines.mkString("\n")
        // no trailing newline after a prompt
        outputConsumer ! CmdOutput(lines + (if (lines.isEmpty || lines.last != '>') "\n" else ""))
      }
    case StopReader =>
      outReader.close()
      CmdProcOutputFile.delete()
      
      context.system.stop(self)
  }
}
