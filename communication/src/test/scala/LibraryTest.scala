import java.io.File
import java.nio.file.Files

import akka.actor.{Actor, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import general._
import mideBex.ConfigFileCheck
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import tracking.Events

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global

class LibraryTest {

  private def await[A](f: Future[A]): A = Await.result(f, 5.seconds)

  @Test def phoneNumbersBecomeInternational(): Unit = {
    assertEquals(Some("447700900123"), phone.processMobile("(+44) 7700 900 123"))
    assertEquals(Some("447700900123"), phone.processMobile("07700 900123"))
    assertEquals(Some("447700900123"), phone.processMobile("440 7700 900123"))
    assertEquals(Some("420123456789"), phone.processMobile("+420 123 456 789"))
    assertEquals(None, phone.processMobile("01632 960123"))
    assertEquals(Some("441632960123"), phone.processLandline("(+44) 1632 960123"))
    assertEquals(Some("441632960123"), phone.processLandline("01632 960123"))
    assertEquals(None, phone.processLandline("07700 900123"))
  }

  @Test def emailsAreTrimmedLowerCasedAndChecked(): Unit = {
    assertEquals(Some("john.o'neil@example.co.uk"), email.processEmail("  John.O'Neil@Example.CO.UK "))
    assertEquals(None, email.processEmail("john@localhost"))
    assertEquals(None, email.processEmail("john doe@example.com"))
  }

  @Test def daysAheadAndPriorMoveByCalendarDays(): Unit = {
    val day = 24L * 3600 * 1000
    assertEquals(day.toDouble, (dateTime.tommorow.getTime - dateTime.now.getTime).toDouble, 3600000.0 + 1000)
    assertEquals(dateTime.daysAhead(-3).getTime.toDouble, dateTime.daysPrior(3).getTime.toDouble, 1000.0)
  }

  @Test def futuresRunOneAfterAnother(): Unit = {
    assertEquals(List(1, 2, 3), await(future.generateSequentially[Int](Future(1), Nil, _ >= 3, acc => Future(acc.last + 1))))
    var calls = List[Int]()
    assertEquals(Seq(2, 4, 6), await(future.traverseSequentially(Seq(1, 2, 3)) { i => calls :+= i; Future(i * 2) }))
    assertEquals(List(1, 2, 3), calls)
    calls = Nil
    val failed = future.traverseSequentially(Seq(1, 2, 3)) { i => calls :+= i; if (i == 2) Future.failed(new Exception("x")) else Future(i) }
    assertTrue(Await.ready(failed, 5.seconds).value.get.isFailure)
    assertEquals(List(1, 2), calls)
    assertEquals((Seq(2, 4), Seq("log1", "log2")),
      await(future.traverseSequentiallyWithLogging((Seq(1, 2), Seq("ignored")))(i => Future((i * 2, "log" + i)))))
  }

  @Test def filesAreAppendedMovedAndCreated(): Unit = {
    val dir = Files.createTempDirectory("io").toString
    assertTrue(io.createDirs(dir + "/a/b"))
    io.writeFile("one\n", dir + "/a/b/f.txt")
    io.writeFile("two\n", dir + "/a/b/f.txt")
    assertTrue(io.mv(dir + "/a/b/f.txt", dir + "/g.txt"))
    assertEquals("one\ntwo\n", new String(Files.readAllBytes(new File(dir + "/g.txt").toPath)))
    assertFalse(io.mv(dir + "/missing", dir + "/h.txt"))
  }

  @Test def utilsConvert(): Unit = {
    assertEquals(None, utils.getEnvVar("NO_SUCH_VARIABLE_HERE"))
    assertEquals(Some(System.getenv("PATH")), utils.getEnvVar("PATH"))
    assertEquals("Hello Big World", utils.ucwords("hELLO  big\tworld"))
    assertEquals(Map("a" -> 2, "b" -> 3), utils.seqToMap(Seq("a" -> 1, "b" -> 3, "a" -> 2)))
    assertEquals(Map("a" -> List(1, 2), "b" -> List(3)), utils.listOfTuplesToMap(List("a" -> 1, "b" -> 3, "a" -> 2)))
    assertEquals(List("1", "2"), utils.xmlSeqToList(<r><n>1</n><m/><n>2</n></r>, "n").map(_.text))
    assertTrue(utils.throwableToStr(new Exception("boom")).startsWith("boom\n"))
  }

  @Test def remoteActorPathCarriesTheSystemAddress(): Unit = {
    val system = ActorSystem("pathTest")
    try {
      val a = system.actorOf(Props(new Actor { def receive = { case _ => sender() ! remoting.remoteActorPath(self) } }), "a")
      assertEquals("akka://pathTest/user/a", await((a ? "path")(Timeout(5.seconds))))
    } finally system.terminate()
  }

  @Test def eventsBuildTheirJson(): Unit = {
    val event = Events.event(Events.EventType.Failed, "action-1")
    assertEquals(Events.noInfo, event.info)
    assertTrue(event.timeStamp.matches("\\d\\d:\\d\\d:\\d\\d"))
    val json = Json.parse(Events.toJson(event.copy(info = "why")))
    assertEquals("Failed", (json \ "type").as[String])
    assertEquals("action-1", (json \ "actionId").as[String])
    assertEquals(event.timeStamp, (json \ "timeStamp").as[String])
    assertEquals("why", (json \ "info").as[String])
  }

  @Test def configFileCheckRefusesAMissingFile(): Unit = {
    val before = System.getProperty("config.file")
    try {
      System.setProperty("config.file", "/no/such/file.conf")
      assertEquals("Config: File /no/such/file.conf not found.", assertThrows(classOf[Exception], () => new ConfigFileCheck {}).getMessage)
      System.setProperty("config.file", File.createTempFile("app", ".conf").getPath)
      new ConfigFileCheck {}
      System.clearProperty("config.file")
      if (utils.getEnvVar("DEVELOPMENT_PC").isEmpty)
        assertTrue(assertThrows(classOf[Exception], () => new ConfigFileCheck {}).getMessage.contains("-Dconfig.file property not set"))
    } finally if (before == null) System.clearProperty("config.file") else System.setProperty("config.file", before)
  }
}
