package unnamed

import akka.actor.{Actor, Props}
import akka.testkit.TestProbe
import org.junit.Assert._
import org.junit.Test
import unnamed.TestTpp.system
import visionTppComm.{AdminAction, DataRequest}

import scala.concurrent.duration._

object ConsoleTest {
  // the admin connection's place, as Agent.sendToAdmin finds it
  val admin = TestProbe()(system)
  system.actorOf(Props(new Actor { def receive = { case Outbound(msg) => admin.ref ! msg } }), Agent.adminConnectorName)
  val console = system.actorOf(Props(classOf[ConsoleHandler], config.siteId, "tppAgent", AgentConsoleReady(config.siteId),
    Some(system.actorOf(Props[DataHandler]()))))
}

class ConsoleTest {
  import ConsoleTest._

  private def output(text: String) = admin.fishForMessage(10.seconds) { case CmdOutput(lines) => lines.contains(text); case _ => false }

  @Test def interactiveConsoleRunsCommandsUntilClosed(): Unit = {
    console ! ServerConnected
    admin.expectMsg(AgentConsoleReady(config.siteId))
    console ! StartCmdProc
    admin.expectMsg(CmdOutput("\nStarting cmd.exe ...\n\n"))
    Thread.sleep(1000) // CmdHandler takes commands once the processor runs
    console ! Cmd("echo console-$((20+22))")
    output("console-42")
    console ! CloseConsole
    admin.fishForMessage(10.seconds) { case CmdProcStopped("") => true; case _ => false }
    console ! WakeUpConsole
    admin.expectMsg(AgentConsoleReady(config.siteId))
  }

  @Test def commandSequenceAnswersWithItsOutput(): Unit = {
    val action = AdminAction("a1", "check", config.siteId)
    console ! CmdSeq(List("echo seq-$((1+1))", "echo done"), action)
    val out = admin.expectMsgType[CmdSeqOutput](10.seconds)
    assertEquals(action, out.action)
    assertTrue(out.output, out.output.startsWith("echo seq-$((1+1))\necho done\nexit\n") && out.output.contains("seq-2\ndone"))
  }

  @Test def debugDataComesFromTpp(): Unit = {
    TestTpp.stub
    console ! DataRequest("user", "password", "GetOrganisationMetaData", config.siteId)
    output("<ID>TPP001</ID>")
    console ! DataRequest("user", "password", "Nothing", config.siteId)
    output("Unknown table 'Nothing'")
  }
}
