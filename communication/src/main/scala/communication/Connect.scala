package communication

/**
 * Case classes of different kinds never compare equal, even with identical urls.
 */
trait Connect {
  val url: String
}

case class MediatorConnect(url: String) extends Connect

case class EmisGateConnect(url: String) extends Connect

case class FileGateConnect(url: String) extends Connect

case class AthenaGateConnect(url: String) extends Connect

case class IllusionGateConnect(url: String) extends Connect

case class LoggerConnect(url: String) extends Connect
