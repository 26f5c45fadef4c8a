/*
 * Actor that serializes Outbound payloads and writes them to the TCP connection set by the latest
 * Connection message, cutting each payload into length-prefixed frames ended by a zero byte.
 * Payloads that arrive with no connection are retried on a timer and dropped when the retries run
 * out.
 */
package unnamed

import akka.actor._
import akka.io.Tcp._
import akka.util.ByteStringBuilder
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.{Duration, FiniteDuration}

class Transmitter(encryption: Encryption, reConnectInterval: Option[FiniteDuration]) extends Actor with ActorLogging {

  var connection: Option[ActorRef] = None

  case class Buffered(out: Outbound, ttl: Int)

  override def receive: Receive = {

    case out: Outbound if connection.isDefined =>
      val data: akka.util.ByteString = akka.util.ByteString(encryption.serialize(out.payload))
      val raw = new ByteStringBuilder
      var idx = 0
      while (idx < data.length) {
        // Each frame is one length byte followed by up to FrameSize() bytes. For example, with a
        // frame size of 100, a 250-byte payload becomes frames of 100, 100 and 50, then the 0
        // terminator.
        val frameLen = if (data.length - idx < FrameSize()) data.length - idx else FrameSize()
        raw += frameLen.toByte
        raw ++= data.slice(idx, idx + frameLen)
        idx += frameLen
      }
      /* end of transmission */
      raw += 0.toByte
      connection.get ! Write(raw.result())

    case out: Outbound =>
      // No interval means zero delay. Starting at ttl 3 gives four delayed checks, at ttl 3, 2, 1
      // and 0, before the payload is dropped.
      context.system.scheduler.scheduleOnce(reConnectInterval.getOrElse(Duration.Zero), self, Buffered(out, 3))

    case Buffered(out, ttl) =>
      if (connection.isDefined) {
        self ! out
      } else if (ttl == 0) {
        log.info("Transmitter: no connection, dropping " + out.payload.getClass.getSimpleName)
      } else {
        context.system.scheduler.scheduleOnce(reConnectInterval.getOrElse(Duration.Zero), self, Buffered(out, ttl - 1))
      }

    case c: Connection => connection = c.ref

    case Closed => connection.map(_ ! Close)
  }
}
