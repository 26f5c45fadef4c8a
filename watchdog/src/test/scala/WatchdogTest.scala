import akka.actor.{ActorSystem, Props}
import akka.testkit.TestProbe
import esbstub.EsbServer
import org.junit.Assert._
import org.junit.Test
import unnamed._

import scala.concurrent.duration._

class WatchdogTest {

  @Test def watchdogAnnouncesItsConsoleAndRunsACommand(): Unit = {
    System.setProperty("config.file", "../tpp-agent/src/main/resources/application.conf")
    System.setProperty("esb.agent.adminPort", "12012")
    val system = ActorSystem("adminServer")
    val admin = TestProbe()(system)
    val server = system.actorOf(Props(classOf[EsbServer], 12012, admin.ref))
    try {
      main.main(Array())
      admin.expectMsg(15.seconds, ConsoleReady(Agent.config.siteId))
      server ! Outbound(StartCmdProc)
      admin.expectMsg(CmdOutput("\nStarting cmd.exe ...\n\n"))
      Thread.sleep(1000) // CmdHandler takes commands once the processor runs
      server ! Outbound(Cmd("echo watchdog-$((40+2))"))
      admin.fishForMessage(10.seconds) { case CmdOutput(lines) => lines.contains("watchdog-42"); case _ => false }
      server ! Outbound(CloseConsole)
      admin.fishForMessage(10.seconds) { case CmdProcStopped("") => true; case _ => false }
    } finally {
      main.system.terminate()
      system.terminate()
    }
  }
}
