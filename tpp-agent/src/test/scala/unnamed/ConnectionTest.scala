package unnamed

import java.net.{ServerSocket, Socket}

import akka.actor.{Actor, Props}
import akka.io.Tcp.{Received, Write}
import akka.testkit.TestProbe
import akka.util.ByteString
import org.junit.Assert._
import org.junit.Test
import unnamed.TestTpp._
import communication.fullSlots.{SlotsDetails, SlotsRequest, SlotsResponse}
import visionTppComm.SiteOnline

import scala.concurrent.duration._

/**
 * Client, Transmitter and Receiver over a loopback socket; the server's side uses the same
 * Transmitter and Receiver.
 */
class ConnectionTest {
  val encryption = new Encryption(Agent.config.ebusKey)
  val server = new ServerSocket(0)
  val listener = TestProbe()(system)
  val client = system.actorOf(Props(classOf[Client], "localhost", server.getLocalPort, Agent.config.ebusKey, listener.ref,
    ClientSettings(500.millis, 2.seconds, 1.second)))

  class Peer(val socket: Socket) {
    val inbound = TestProbe()(system)
    val receiver = inbound.childActorOf(Props(classOf[Receiver], encryption))
    val connection = TestProbe()(system)
    val transmitter = system.actorOf(Props(classOf[Transmitter], encryption, None))
    transmitter ! Connection(Some(connection.ref))
    socket.setSoTimeout(5000)

    def read(): Any = {
      val buf = new Array[Byte](100)
      while (inbound.msgAvailable == false) {
        val n = socket.getInputStream.read(buf)
        receiver ! Received(ByteString.fromArray(buf, 0, n))
        Thread.sleep(20)
      }
      inbound.expectMsgType[Inbound].payload
    }

    def send(msg: Any): Unit = {
      transmitter ! Outbound(msg)
      socket.getOutputStream.write(connection.expectMsgType[Write].data.toArray)
    }
  }

  @Test def messagesCrossWholeAndHeartbeatsAreAcked(): Unit = {
    val peer = new Peer(server.accept())
    listener.expectMsg(ServerConnected)
    assertEquals(Heartbeat, peer.read())
    peer.send(HeartbeatAck)
    val long = "x" * 1000 + "y" * 1000
    client ! Outbound(long)
    assertEquals(long, peer.read())
    peer.send(long)
    listener.expectMsg(long)
    assertEquals(Heartbeat, peer.read())
    peer.send(HeartbeatAck)
    listener.expectNoMessage(1500.millis)
  }

  @Test def heartbeatWithNoAnswerClosesAndReconnects(): Unit = {
    val peer = new Peer(server.accept())
    listener.expectMsg(ServerConnected)
    assertEquals(Heartbeat, peer.read())
    listener.expectMsg(3.seconds, ServerDisconnected)
    while (peer.socket.getInputStream.read() != -1) {}
    new Peer(server.accept())
    listener.expectMsg(5.seconds, ServerConnected)
  }

  @Test def gateRouterTellsSiteOnlineAndServesRequests(): Unit = {
    val gate = TestProbe()(system)
    system.actorOf(Props(new Actor { def receive = { case Outbound(msg) => gate.ref ! msg } }), Agent.gateConnectorName)
    val router = system.actorOf(Props(classOf[GateRouter], Props[RequestReceiver](), config.siteId))
    router ! ServerConnected
    gate.expectMsg(SiteOnline(config.siteId))
    val request = SlotsRequest(id("router"), credentials, pcm, SlotsDetails(new java.util.Date, general.dateTime.daysAhead(2)))
    router ! request
    assertEquals(request, response[SlotsResponse](gate).originalRequest)
  }
}
