package unnamed

import java.io.File
import java.nio.file.{Files, Paths, StandardCopyOption}

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.xml.XML

object AdminActionsTest {
  // AdminActions reads its files from the working directory: a copy of the test's
  val dir = Files.createTempDirectory("admin")
  for (f <- List("visionTppAdmin.xml", "visionTppAdminScheduled.xml"))
    Files.copy(Paths.get(getClass.getResource(s"/admin/$f").toURI), dir.resolve(f), StandardCopyOption.REPLACE_EXISTING)
  private val userDir = System.getProperty("user.dir")
  System.setProperty("user.dir", dir.toString)
  AdminActions.actionTypes(3)
  System.setProperty("user.dir", userDir)
}

class AdminActionsTest {
  import AdminActionsTest.dir
  dir

  @Test def actionsForAnApiWithTheirSettings(): Unit = {
    assertEquals(Seq("restart", "ping"), AdminActions.actionTypes(3))
    assertEquals(Seq("vision", "ping"), AdminActions.actionTypes(2))
    assertEquals(Seq(("restart", "Restarts the agent"), ("ping", "Any api")), AdminActions.actionTypesComments(3))
    assertEquals(List("cd C:\\tpp", "restart C:\\tpp\\agent"), AdminActions.commands("restart", 3))
    assertEquals(List("restarted C:\\tpp", "done"), AdminActions.success("restart", 3))
    assertEquals(List("ping"), AdminActions.commands("ping", 2))
    assertEquals(List(""), AdminActions.commands("vision", 3))
    assertEquals((Some("watchdog"), Some(90.seconds), Some(5)),
      (AdminActions.console("restart", 3), AdminActions.timeout("restart", 3), AdminActions.maxParallel("restart", 3)))
    assertEquals((Some("agent"), None, None), (AdminActions.console("ping", 3), AdminActions.timeout("ping", 3), AdminActions.maxParallel("ping", 3)))
  }

  @Test def scheduledActionsPerSiteAndRemovingASite(): Unit = {
    assertEquals(Map("S1" -> List("restart"), "S2" -> List("restart")), AdminActions.scheduledActions(3, "watchdog"))
    assertEquals(Map("S2" -> List("ping")), AdminActions.scheduledActions(3, "agent"))
    AdminActions.removeScheduledAction("restart", 3, "watchdog", "S1")
    assertEquals(Map("S2" -> List("restart")), AdminActions.scheduledActions(3, "watchdog"))
    assertEquals(Map("S1" -> List("vision")), AdminActions.scheduledActions(2, "agent"))
    val saved = XML.loadFile(new File(dir.toFile, "visionTppAdminScheduled.xml")) \ "action"
    assertEquals(List("S2", "S2", "S1"), saved.map(a => (a \ "sites").text).toList)
  }
}
