package unnamed

/**
 * Marks the messages of the admin console.
 */
trait ConsoleMsg
