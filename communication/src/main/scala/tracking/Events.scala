/*
 * Builds tracking events stamped with the local wall-clock time of their creation and renders them
 * as flat JSON objects. A caller creates an Event through event, which fills in the time stamp,
 * then passes it to toJson to get the string.
 */
package tracking

import java.text.SimpleDateFormat
import java.util.Date

import play.api.libs.json._

object Events {
  val noInfo = "no info"
  type TimeStamp = String

  /**
   * The event type is written by its enumeration name, for example "RequestToEmisSent".
   */
  def toJson(event: Event): String = {
    Json.obj(
      "type" -> event.typeOfEvent.toString,
      "actionId" -> event.actionId,
      "timeStamp" -> event.timeStamp,
      "info" -> event.info
    ).toString()
  }

  def event(typeOfEvent: EventType.Value, actionId: String, info: String = noInfo): Event = {
    // Time of day only, such as "14:05:09", with no date; a new formatter each call avoids sharing
    // SimpleDateFormat between threads.
    def timeStamp: TimeStamp = new SimpleDateFormat("HH:mm:ss").format(new Date())

    Event(typeOfEvent, actionId, timeStamp, info)
  }

  object EventType extends Enumeration {
    type EventType = Value
    val ActionReceived,
    RequestFromMediatorReceived,
    RequestToEmisSent,
    ResponseFromEmisReceived,
    ResponseFromGateReceived,
    RequestToPcmSent,
    ResponseFromPcmReceived,
    Failed,
    SslException,
    TimeoutException,
    AnotherException = Value
  }

  import tracking.Events.EventType.EventType

  case class Event(typeOfEvent: EventType, actionId: String, timeStamp: String, info: String)

}
