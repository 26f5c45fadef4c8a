package unnamed

import java.io.File
import java.util.Date

import communication.fullSlots._
import org.junit.Assert._
import org.junit.Test
import tppstub.TppStub
import unnamed.TestTpp._
import visionTppComm._

import scala.concurrent.duration._
import scala.io.Source

class TppTroubleTest {

  @Test def siteIdIsCheckedOnConnecting(): Unit = {
    val ok = new File(System.getProperty("user.dir") + """\siteid.ok""")
    val err = new File(System.getProperty("user.dir") + """\siteid.err""")
    ok.delete()
    err.createNewFile()
    val (_, receiver) = TestTpp.receiver()
    receiver ! ServerConnected
    val deadline = 10.seconds.fromNow
    while (!ok.exists && deadline.hasTimeLeft()) Thread.sleep(100)
    assertFalse(err.exists)
    val src = Source.fromFile(ok)
    try assertEquals(config.siteId, src.mkString) finally src.close()
  }

  @Test def clinicalSystemDownThenBack(): Unit = {
    val (gate, receiver) = TestTpp.receiver()
    stub.stop()
    try {
      receiver ! SlotsRequest(id("down"), credentials, pcm, SlotsDetails(new Date, new Date))
      val err = error(gate)
      assertEquals("TppConnectException", err.exClass)
      gate.expectMsg(CsOffline(config.siteId))
      gate.expectMsg(config.tpp.popupDown)
      gate.expectNoMessage(1.second)
    } finally stub = TppStub.start(config.tpp.host, config.tpp.port)
    assertEquals(config.siteId, gate.expectMsgType[SiteOnline](15.seconds).siteId)
  }

  @Test def timeoutsAndDeviceIdErrorsAreReported(): Unit = {
    val (gate, receiver) = TestTpp.receiver()
    val req = SlotsRequest(id("trouble"), credentials, pcm, SlotsDetails(new Date, new Date))
    def failed(msg: String, exClass: String) = new VisionTppResponse[SlotsRequest, SlotsResponse](Left(RequestError(req, msg, exClass, "")))
    receiver ! failed("Ask timed out", "AskTimeoutException")
    gate.expectMsg(failed("Ask timed out", "AskTimeoutException"))
    gate.expectMsg(CsOffline(config.siteId))
    gate.expectMsg(config.tpp.popupLoggedOff)
    receiver ! failed("Invalid DeviceID", "CsError")
    gate.expectMsg(failed("Invalid DeviceID", "CsError"))
    gate.expectMsg(config.tpp.popupDeviceId)
    gate.expectNoMessage(500.millis)
  }
}
