package unnamed

import akka.actor.ActorRef

/**
 * The connection the Transmitter writes to; None while disconnected.
 */
case class Connection(ref: Option[ActorRef])
