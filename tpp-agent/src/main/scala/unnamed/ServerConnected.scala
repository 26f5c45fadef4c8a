package unnamed

/**
 * Carries no fields; sent as its companion.
 */
case class ServerConnected()
