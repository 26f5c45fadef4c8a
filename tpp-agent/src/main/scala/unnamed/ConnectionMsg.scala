package unnamed

/**
 * Marks the messages that travel between a Client and its connection's actors.
 */
trait ConnectionMsg
