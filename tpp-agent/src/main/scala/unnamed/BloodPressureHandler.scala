/*
 * Actor that turns one blood pressure request into two read code requests, one per reading, and
 * answers its parent with a single combined response. It keeps the request and the first reply in
 * fields, so the second reply can be paired with the first. The companion builds the suffixed read
 * code ids and recovers the blood pressure id from them.
 */
package unnamed

import akka.actor.{Actor, ActorRef}
import communication.{Request, Response}
import communication.Outcome._
import communication.readCode.{BloodPressureRequest, BloodPressureResponse, ReadCodeRequest}
import visionTppComm.{RequestError, VisionTppResponse}

class BloodPressureHandler(readCodeDispatcher: ActorRef) extends Actor {

  import BloodPressureHandler._
  import context.parent

  /**
   * The first reply is held here, and the second reply triggers the answer to the parent.
   */
  var firstResp: Option[VisionTppResponse[Request, Response]] = None
  var bpRequest: Option[BloodPressureRequest] = None

  // A blood pressure request is split into two read code requests; the parent is answered once both have replied
  override def receive: Receive = {
    case bpRequest: BloodPressureRequest =>
      this.bpRequest = Some(bpRequest)
      readCodeDispatcher ! getReadCode1(bpRequest)
      readCodeDispatcher ! getReadCode2(bpRequest)

    case resp: VisionTppResponse[Request, Response] @unchecked =>
      if (firstResp.isEmpty) firstResp = Some(resp)
      else {
        if (firstResp.get.result.isRight && resp.result.isRight)
          parent ! VisionTppResponse(BloodPressureResponse(Ok, bpRequest.get))
        else parent ! VisionTppResponse(Left(composeBpError(firstResp.get.result.left.toOption, resp.result.left.toOption)))
      }
  }

  /**
   * Only reached when at least one reply is a Left, so the list holds one or two errors.
   */
  def composeBpError(rcErr1: Option[RequestError[Request]], rcErr2: Option[RequestError[Request]]): RequestError[BloodPressureRequest] = {

    // Keeps only the errors, in the order the replies arrived.
    val e = List(rcErr1, rcErr2).filter(_.isDefined).map(_.get)

    e.size match {
        case 1 => RequestError(bpRequest.get, e.head.req.id + " " + e.head.exMsg, e.head.exClass, e.head.exStack)
        case 2 => RequestError(bpRequest.get, e.head.req.id + " " + e.head.exMsg + " | " + e(1).req.id + " " + e(1).exMsg, e.head.exClass + " | " + e(1).exClass, "")
      }
  }
}

object BloodPressureHandler {
  def isBloodPressureRc(rcRequestId: String): Boolean = rcRequestId.endsWith("_bp-val1") || rcRequestId.endsWith("_bp-val2")

  /**
   * Drops the eight-character suffix, so "42_bp-val2" becomes "42".
   */
  def getBpReqId(rcRequestId: String): String = rcRequestId.take(rcRequestId.length - 8)

  def getReadCode1(req: BloodPressureRequest): ReadCodeRequest =
    ReadCodeRequest(s"${req.id}_bp-val1", req.clinicalSystemCredentials, req.pcmCredentials, req.details.val1)

  def getReadCode2(req: BloodPressureRequest): ReadCodeRequest =
    ReadCodeRequest(s"${req.id}_bp-val2", req.clinicalSystemCredentials, req.pcmCredentials, req.details.val2)
}
