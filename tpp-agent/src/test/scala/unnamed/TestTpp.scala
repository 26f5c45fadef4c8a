package unnamed

import java.util.Date

import akka.actor.{ActorSystem, Props}
import akka.testkit.TestProbe
import communication._
import communication.fullSlots._
import tppstub.TppStub

import scala.concurrent.duration._
import scala.reflect.ClassTag

/**
 * The TPP stand-in on the agent's settings, one actor system, and the request receiver as
 * GateRouter creates it, with a probe for its parent.
 */
object TestTpp {
  val system = ActorSystem("agentTest")
  var stub: TppStub = TppStub.start(config.tpp.host, config.tpp.port)
  val credentials = ClinicalSystemCredentials("localhost", config.siteId, "user", "password", "key")
  val pcm = PcmCredentials("pcm", "password")
  private var n = 0

  def id(prefix: String): String = synchronized { n += 1; s"$prefix-${System.currentTimeMillis}-$n" }

  def receiver(): (TestProbe, akka.actor.ActorRef) = {
    val gate = TestProbe()(system)
    (gate, gate.childActorOf(Props[RequestReceiver]()))
  }

  private def next(gate: TestProbe, wait: FiniteDuration): visionTppComm.VisionTppResponse[_, _] =
    gate.fishForMessage(wait) { case _: visionTppComm.VisionTppResponse[_, _] => true; case _ => false }
      .asInstanceOf[visionTppComm.VisionTppResponse[_, _]]

  def response[A: ClassTag](gate: TestProbe, wait: FiniteDuration = 20.seconds): A =
    next(gate, wait).result.fold(e => throw new AssertionError(e.exMsg), r => r.asInstanceOf[A])

  def error(gate: TestProbe): visionTppComm.RequestError[_] =
    next(gate, 20.seconds).result.swap.getOrElse(throw new AssertionError("no error"))

  def slots(days: Int = 7): Map[Session, List[Slot]] = {
    val (gate, receiver) = this.receiver()
    receiver ! SlotsRequest(id("slots"), credentials, pcm, SlotsDetails(new Date, general.dateTime.daysAhead(days)))
    response[SlotsResponse](gate).data
  }
}
