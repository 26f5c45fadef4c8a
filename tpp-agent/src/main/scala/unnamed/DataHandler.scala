package unnamed

import java.util.Date

import akka.actor.{Actor, ActorLogging, ActorRef, Props}
import akka.pattern.ask
import akka.util.Timeout
import general.utils
import unnamed.TppUtils.{SlotId, strToDate}
import visionTppComm.{DataRequest, PatRequest, SlotRequest}

import scala.concurrent.Future
import scala.xml.Elem

/**
 * The agent's debug data handler: asks TPP and answers with its reply as text.
 */
class DataHandler extends Actor with ActorLogging {
  import context.dispatcher

  implicit val loggingAdapter = log
  implicit val timeout: Timeout = Timeout(config.tpp.responseTimeout)

  def receive = {
    case DataRequest(_, _, table, _) =>
      answer(sender(), table match {
        case "GetFunctions" => TppRequest.function
        case "GetOrganisationMetaData" => TppRequest.metaData
        case "GetCurrentActivity" => TppRequest.currentActivity
        case _ => throw new Exception(s"Unknown table '$table', known: GetFunctions, GetOrganisationMetaData, GetCurrentActivity")
      })

    case SlotRequest(_, _, slotId, _) =>
      answer(sender(), {
        val id = SlotId(slotId)
        val day = strToDate(id.dateTime.take(10))
        TppRequest.appointments(day, new Date(day.getTime + 86399000), id.user, id.site)
      })

    case PatRequest(_, _, csid, nhs, _) => answer(sender(), TppRequest.patient(if (nhs.nonEmpty) nhs else csid))
  }

  private def answer(replyTo: ActorRef, request: => Elem): Unit = {
    val tpp = context.actorOf(Props[TppConnector]())
    (for {
      _ <- (tpp ? TppConnect)(config.tpp.connectTimeout).mapTo[TppConnected]
      xml <- (tpp ? request).mapTo[Elem]
    } yield xml.toString).recover { case e => utils.throwableToStr(e) }.foreach { text =>
      replyTo ! CmdOutput(text + "\n")
      tpp ! TppClose
    }
  }
}
