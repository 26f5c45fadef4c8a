package unnamed

import java.io._

import akka.actor.{Actor, ActorRef, Props, actorRef2Scala}

class CmdHandler(outputConsumer: ActorRef) extends Actor {

  var cmdProc: Option[Process] = None
  var reader: Option[ActorRef] = None

  val procHandler = context.actorOf(Props[CmdProcHandler], "cmdProcHandler")

  /**
   * False before any process is recorded and after the recorded one exits.
   */
  def cmdRunning = cmdProc.isDefined && cmdProc.get.isAlive()

  def receive = {
    case Cmd(cmd) => 
      if (cmdRunning) {
        val stdIn = new BufferedWriter(new OutputStreamWriter(cmdProc.get.getOutputStream))
        stdIn.write(cmd + "\n")
        stdIn.flush()
      }
      else {
        // the cmd.exe process is no longer running
        self ! CmdProcStopped
      }

    case CmdSeq(cmds, action) =>
      /*
       * The "/Q" option turns echo off, although it will still appear in
       * the output of the InputStream.
       * 
       * The "/K" option causes the "cmd" process to remain, which allows
       * us to read the output for each of the commands we write to the
       * OutputStream.
       * 
       * The "2>&1" causes all output to appear on the InputStream.
       */
      val proc = Runtime.getRuntime.exec("cmd /C \"cmd /Q /K\" 2>&1")

      val stdIn = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream))
      val stdOut = new BufferedReader(new InputStreamReader(proc.getInputStream))

      // The trailing exit makes the shell end, so readLine below eventually returns null.
      val commands = cmds.mkString("", "\n", "\nexit\n")

      stdIn.write(commands)
      stdIn.flush()

      // Blocks this actor until the shell closes its output; nothing else is handled meanwhile.
      val output = Stream.continually(stdOut.readLine()).takeWhile(_ != null).mkString("\n")
      proc.waitFor()
      stdIn.close()
      stdOut.close()

      // The commands are put before the output, matching the echoed text.
      outputConsumer ! CmdSeqOutput(commands + output, action)
      
    case StartCmdProc =>
      if (cmdRunning) {
        outputConsumer ! CmdOutput("\ncmd.exe is already running ...\n\n")
      }
      else {
        outputConsumer ! CmdOutput("\nStarting cmd.exe ...\n\n")
        procHandler ! StartCmdProc
      }
    
    case CmdProcRunning(p) =>
      cmdProc = Some(p)
      
      /*
       * Wait for the output file to appear before starting the reader.
       */
      if (!CmdProcOutputFile.exists()) {
        // One fixed wait only; the reader is started even if the file is still missing.
        Thread.sleep(2000)
      }
      reader = Some(context.actorOf(Props(classOf[CmdOutputReader], outputConsumer), "cmdOutputReader"))
        
    case CmdProcStopped =>
      // Does nothing if no reader was ever started.
      reader.map { r => r ! StopReader }
      outputConsumer ! CmdProcStopped("")
  }
}
