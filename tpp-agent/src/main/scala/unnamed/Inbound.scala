package unnamed

/**
 * A message received from the server, as Receiver rebuilt it.
 */
case class Inbound(payload: Any) extends ConnectionMsg
