/*
 * Runs patient syncs one at a time: batches from SetPatientSync go into a child queue actor, and
 * each finished request triggers a queue ask whose reply is piped back, so the next patient goes
 * to a new RequestExecutor. Connection-type failures retry the same patient after a minute, while
 * other results go to the parent.
 */
package unnamed

import akka.pattern.{ask, pipe}
import akka.util.Timeout
import akka.actor.{Actor, ActorLogging, PoisonPill, Props, Status}
import scala.concurrent.duration.DurationInt

import visionTppComm._

class PatientSyncsExecutor extends Actor with ActorLogging {
  implicit val timeout = Timeout(10.seconds)

  var conf: Map[String, String] = Map()
  var syncInProgress: Boolean = false
  var locationId: Int = 0
  var siteId: String = ""
  val q = context.actorOf(Props[PatientSyncsQueue], "queue")

  override def receive: Receive = {
    case sync @ SetPatientSync(locId, sId, info, c) =>
      log.debug("PatientSync {}", sync)
      q ! info
      conf = c
      locationId = locId
      siteId = sId

      // Only the first batch starts the chain, and later batches just join the queue.
      if (syncInProgress == false) { // 1st request, subsequent reqs are sent after each response
        self ! GetPatient
        syncInProgress = true
      }

    case GetPatient =>
      import context.dispatcher
      // The reply comes back as a message, so the actor's state is only touched in receive.
      (q ? GetPatient).mapTo[Option[PatientSyncInfo]] pipeTo self

    // The type argument is erased, so any Option matches, and None ends the chain until the next
    // SetPatientSync.
    case res: Option[PatientSyncInfo @unchecked] =>
      if (res.isDefined) {
        context.actorOf(Props[RequestExecutor]) ! SinglePatientRequest(res.get.nhs, conf)
      } else {
        syncInProgress = false
        log.debug("PatientSyncsExecutor out of patients to sync")
      }

    case Status.Failure(e) =>
      log.error("PatientSyncsExecutor Failure: {}", e.getMessage)
      self ! PoisonPill

    case RetryPatient(nhs) =>
        context.actorOf(Props[RequestExecutor]) ! SinglePatientRequest(nhs, conf)

    case SinglePatientResponse(nhs, patient, error) =>
      // A missing patient with a connect, ask-timeout or DeviceID error is retried later instead
      // of advancing.
      if (patient.isEmpty &&
        (error.contains("Failed: connect to TPP") ||
         error.contains("Ask timed out") ||
         error.contains("DeviceID"))) {
        import context.dispatcher
        context.system.scheduler.scheduleOnce(1.minute, self, RetryPatient(nhs))
      } else {
        context.parent ! PatientSync(locationId, siteId, patient, s"$nhs: $error")
        self ! GetPatient
      }
  }
}
