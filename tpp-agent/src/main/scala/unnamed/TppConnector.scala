/*
 * Actor that holds one TCP connection to the configured TPP host and trades XML over it.
 * TppConnect starts the connection; on success the actor replies TppConnected and switches to a
 * connected behaviour. In that behaviour each incoming Elem is written out, and the reply is
 * parsed and sent back. Failures are answered with Status.Failure, and a failed connect or a
 * closed connection stops the actor.
 */
package unnamed

import java.net.InetSocketAddress

import akka.actor.{Actor, ActorLogging, ActorRef, PoisonPill, Status}
import akka.io.{IO, Tcp}
import akka.util.ByteString
import visionTppComm.TppConnectException

import scala.xml.Elem

class TppConnector extends Actor with ActorLogging {
  import Tcp._
  import context.system

  def receive = {
    case TppConnect =>
      respondTo = Some(sender)
      IO(Tcp) ! Connect(new InetSocketAddress(config.tpp.host, config.tpp.port))

    case CommandFailed(c: Connect) =>
      log.error("Failed: connect to TPP at {}:{}", config.tpp.host, config.tpp.port)
      respondTo map { _ ! Status.Failure(TppConnectException(s"Failed: connect to TPP ($c)")) }
      self ! PoisonPill

    case Connected(_, _) =>
      log.debug("TPP: connected")
      val connection = sender
      connection ! Register(self)
      respondTo map { _ ! TppConnected() }

      context become {
        case TppClose => connection ! Close

        case xml: Elem => log.debug("TPP: writing")
          respondTo = Some(sender)
          // Cleared before each write, so only this request's reply bytes are checked for the
          // ending.
          recBytes = ByteString.empty
          connection ! Write(ByteString(xml.toString))
        case CommandFailed(_: Write) =>
          log.error("Failed: write to TPP connection")
          respondTo map { _ ! Status.Failure(new Exception("Failed: write to TPP connection")) }

        case Received(bytes) =>
          recBytes ++= bytes
          // TCP can split one reply across several Received messages, so parsing waits for the
          // buffered reply to end.
          if( recBytes.length >= 2 && recBytes(recBytes.length - 2) == 13 && recBytes.last == 10 ) {  // ends with CRLF
            respondTo map { _ ! TppUtils.bytesToXml(recBytes) }
          }

        case _: ConnectionClosed =>
          log.debug("TPP: connection closed")
          self ! PoisonPill

        case x => log.debug("TPP: connected, received {}", x)
      }

    case x => log.debug("TPP: received {}", x)
  }

  var recBytes = ByteString.empty
  /**
   * Set by TppConnect and by each XML write, so replies always go to the latest sender.
   */
  var respondTo: Option[ActorRef] = None
}
