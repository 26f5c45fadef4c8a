package unnamed

import akka.actor.{Actor, ActorLogging}
import akka.io.Tcp.{Closed, Received}
import akka.util.{ByteString, ByteStringBuilder}

/**
 * Undoes Transmitter's framing: a length byte and that many bytes, again, until a 0 byte ends
 * the message, which goes to the parent as Inbound.
 */
class Receiver(encryption: Encryption) extends Actor with ActorLogging {

  var pending = ByteString.empty
  var message = new ByteStringBuilder

  override def receive: Receive = {
    case Received(data) =>
      pending ++= data
      var complete = false
      while (pending.nonEmpty && !complete) {
        val frameLen = pending.head & 0xff
        if (frameLen == 0) {
          pending = pending.drop(1)
          val bytes = message.result().toArray
          message = new ByteStringBuilder
          context.parent ! Inbound(encryption.deserialize(bytes))
        } else if (pending.length > frameLen) {
          message ++= pending.slice(1, frameLen + 1)
          pending = pending.drop(frameLen + 1)
        } else complete = true
      }

    case Closed =>
      pending = ByteString.empty
      message = new ByteStringBuilder
  }
}
