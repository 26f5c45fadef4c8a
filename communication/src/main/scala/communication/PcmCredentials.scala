package communication

/**
 * The PCM side's credentials that travel with every request.
 */
case class PcmCredentials(username: String, password: String)
