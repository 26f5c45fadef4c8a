package unnamed

import akka.actor.{Actor, Props}
import visionTppComm.SiteOnline

/**
 * The gate Client's listener: what the gate sends goes to the request receiver, what that sends
 * up goes to the gate.
 */
class GateRouter(requestReceiver: Props, siteId: String) extends Actor {

  val receiver = context.actorOf(requestReceiver, "requestReceiver")

  override def receive: Receive = {
    case msg if sender() == receiver => Agent.sendToGate(msg)
    case ServerConnected =>
      Agent.sendToGate(SiteOnline(siteId))
      receiver ! ServerConnected
    case msg => receiver ! msg
  }
}
