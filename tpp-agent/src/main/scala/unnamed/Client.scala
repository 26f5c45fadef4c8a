/*
 * Keeps one TCP connection to host:port for listener, and tries again after cs.reConnectInterval
 * whenever a connect fails or the connection closes. Outbound messages go to the transmitter child
 * and raw Received bytes go to the receiver child. Both children share one Encryption built from
 * ebusKey. Inbound payloads come back through this actor to listener. A periodic heartbeat arms a
 * timeout that only an inbound HeartbeatAck cancels.
 */
package unnamed

import java.net.InetSocketAddress

import akka.actor._
import akka.io.{IO, Tcp}
import concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.{Duration, FiniteDuration}

class Client(host: String, port: Int, ebusKey: String, listener: ActorRef, cs: ClientSettings) extends Actor with ActorLogging {
  import akka.io.Tcp._
  import context.system
  val encryption = new Encryption(ebusKey)
  /**
   * Told the current connection, or None, on every connect, receive and disconnect below.
   */
  val transmitter = context.actorOf(Props(classOf[Transmitter], encryption, Some(cs.reConnectInterval)), "transmitter")
  val receiver = context.actorOf(Props(classOf[Receiver], encryption), "receiver")

  connect()
  system.scheduler.schedule(cs.heartbeatInterval, cs.heartbeatInterval, self, Heartbeat)

  override def receive: Receive = {
    case CommandFailed(_: Connect) =>
      transmitter ! Connection(None)
      listener ! ServerDisconnected
      log.info(s"$host:$port: failed to connect")
      connect(cs.reConnectInterval)

    case CommandFailed(w: Write) =>
      log.info(s"$host:$port: write failed")

    case Connected(remote, local) =>
      transmitter ! Connection(Some(sender()))
      // Register routes this connection's Received and close events to this actor.
      sender() ! Register(self)
      listener ! ServerConnected
      log.info(s"$host:$port: connected")

    case Heartbeat =>
      transmitter ! Outbound(Heartbeat)
      // Each heartbeat sets timer, and a HeartbeatAck must arrive within cs.heartbeatTimeout to
      // cancel it.
      timer = Some(context.system.scheduler.scheduleOnce(cs.heartbeatTimeout, self, HeartbeatTimeout))

    case i: Inbound if HeartbeatAck == i.payload =>
      timer.map(_.cancel())
      timer = None

    case HeartbeatTimeout =>
      log.info("Connector: heartbeat timeout.")
      transmitter ! Closed
      receiver ! Closed

    case msg: Outbound => transmitter ! msg

    case msg: Inbound => listener ! msg.payload

    case r@Received(data) =>
      transmitter ! Connection(Some(sender()))
      receiver ! r

    case _: ConnectionClosed =>
      transmitter ! Connection(None)
      listener ! ServerDisconnected
      log.info(s"$host:$port: connection closed")
      connect(cs.reConnectInterval)

  }

  def connect(delay: FiniteDuration = Duration.Zero) = {
    // Scheduled from inside the actor, so self is the sender and Connected or CommandFailed come
    // back here.
    context.system.scheduler.scheduleOnce(delay, IO(Tcp), Connect(new InetSocketAddress(host, port)))
  }

  // pending heartbeat timeout, cancelled when the ack arrives
  var timer: Option[Cancellable] = None

}
