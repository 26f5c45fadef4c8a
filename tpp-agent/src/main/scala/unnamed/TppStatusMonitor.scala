package unnamed

import akka.actor.{Actor, ActorLogging, Props}
import akka.pattern.ask
import akka.util.Timeout
import unnamed.TppResponse.checkError
import visionTppComm.SiteOnline

import scala.util.{Failure, Success}
import scala.xml.Elem

/**
 * Tells the gate what is wrong with TPP, and on Monitor watches TPP until it answers again.
 */
class TppStatusMonitor extends Actor with ActorLogging {
  import context.dispatcher

  case class Check()

  implicit val loggingAdapter = log
  implicit val timeout: Timeout = Timeout(config.tpp.responseTimeout)
  var watching = false

  override def receive: Receive = {
    case TppDown => context.parent ! config.tpp.popupDown
    case TppLoggedOff => context.parent ! config.tpp.popupLoggedOff
    case TppDeviceID => context.parent ! config.tpp.popupDeviceId

    case Monitor =>
      if (!watching) self ! Check()
      watching = true

    case Check() =>
      val tpp = context.actorOf(Props[TppConnector]())
      (for {
        _ <- (tpp ? TppConnect)(config.tpp.connectTimeout).mapTo[TppConnected]
        metaXml <- checkError((tpp ? TppRequest.metaData).mapTo[Elem])
      } yield TppResponse.deviceId(metaXml)).onComplete { result =>
        tpp ! TppClose
        self ! result
      }

    case Success(_) =>
      log.info("TPP answers again.")
      watching = false
      context.parent ! SiteOnline(config.siteId)

    case Failure(_) =>
      context.system.scheduler.scheduleOnce(Agent.config.clientSettings.reConnectInterval, self, Check())
  }
}
