/*
 * Caps concurrent read-code executions at config.tpp.parallelReadCodes child RequestExecutors,
 * counting them in processing. Requests already in ReadCodesRecord are answered Ok without running
 * an executor. Successful responses are added to that record. The record is loaded and trimmed
 * when the actor starts, and an hourly self-message triggers further trimming.
 */
package unnamed

import akka.actor.{Actor, ActorLogging, Props}
import communication._
import communication.readCode.{ReadCodeRequest, ReadCodeResponse}
import visionTppComm.VisionTppResponse

import scala.util.{Failure, Success}

class ReadCodeDispatcher extends Actor with ActorLogging {

  case class MaintainReadCodeRecord()

  var processing = 0

  ReadCodesRecord.load match {
    case Success(_) => log.info("Loaded read code record.")
    case Failure(e) => log.error(e, "Failed: loading read code record.")
  }
  ReadCodesRecord.truncAndFlush()

  import context.dispatcher
  import scala.concurrent.duration._

  context.system.scheduler.schedule(1 hour, 1 hour, self, MaintainReadCodeRecord())

  def done(resp: VisionTppResponse[Request, Response]) = {
    processing -= 1
    context.parent ! resp
  }

  override def receive: Receive = {

    case request: ReadCodeRequest =>
      // With a limit of 4 and 4 running, a fifth request is rescheduled to this actor after
      // parallelRcsDelay, so its order relative to others is not kept.
      if (processing >= config.tpp.parallelReadCodes)
        context.system.scheduler.scheduleOnce(config.tpp.parallelRcsDelay, self, request)
      else {
        processing += 1
        if (ReadCodesRecord.contains(request)) {
          // The increment above is undone by done, so a cached hit leaves the count unchanged.
          done(VisionTppResponse(new ReadCodeResponse(Outcome.Ok, request)))
          log.debug("Read code {} has already been successfully filed.", request.id)
        } else
          context.actorOf(Props[RequestExecutor]) ! request
      }

    // Every response, failed or not, frees one slot. Only Ok outcomes are recorded, keyed by their
    // original request.
    case response: VisionTppResponse[Request, Response] =>
      done(response)
      response.result.right.map {
        case out: ReadCodeResponse if out.outcome == Outcome.Ok => ReadCodesRecord.add(out.originalRequest)
        case _ =>
      }

    case MaintainReadCodeRecord() =>
      // Only trims the record during hour 3 of the day (UTC), although the tick arrives hourly.
      if (System.currentTimeMillis % 86400000 / 3600000 == 3) {
        log.debug("Read code record maintenance.")
        ReadCodesRecord.truncAndFlush()
      }
  }

}
