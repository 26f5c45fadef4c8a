/*
 * Routes messages by type: requests go to child actors, and responses and status messages go to
 * the parent. Each blood pressure request gets a handler named after the request id, so its
 * read-code responses can be found again by that name. Failed responses still reach the parent,
 * then are logged, and connect or timeout failures also send CsOffline to the parent and alert the
 * status monitor.
 */
package unnamed

import akka.actor._
import communication._

class RequestReceiver extends Actor with ActorLogging {
  import readCode._
  import visionTppComm._
  import BloodPressureHandler._

  val tppStatusMonitor = context.actorOf(Props[TppStatusMonitor])
  val readCodeDispatcher = context.actorOf(Props[ReadCodeDispatcher])
  val patientsDispatcher = context.actorOf(Props[PatientsDispatcher])
  val patientSyncsExecutor = context.actorOf(Props[PatientSyncsExecutor])

  def receive = {
    case rcReq: ReadCodeRequest => readCodeDispatcher ! rcReq
    case bpReq: BloodPressureRequest => {
      // Akka rejects a duplicate child name, so a second request with a live handler's id throws
      // here.
      val bpHandler = context.actorOf(Props(classOf[BloodPressureHandler], readCodeDispatcher), bpReq.id)
      bpHandler ! bpReq
    }
    case pReq: PatientsRequest => patientsDispatcher ! pReq
    // Sits after the specific request cases so those match first; each other request gets a new
    // executor.
    case otherReq: Request => context.actorOf(Props[RequestExecutor]) ! otherReq
    case rsp: VisionTppResponse[_, _] => {
      // responses to blood pressure read codes go back to the handler named after the request
      if (isBloodPressureRc(rsp.id)) {
        context.actorSelection(getBpReqId(rsp.id)) ! rsp
      }
      else {
        rsp.result match {
          case Right(requestSuccess) => {
            context.parent ! rsp
          }
          case Left(err) => {
            context.parent ! rsp

              log.error("Failed: " + err.req.getClass.getSimpleName + " ID " + rsp.id + ", " + err.req.details + ". Cause: " + err.exMsg)
              // Checked for every failure, apart from the exClass match below.
              if (err.exMsg.contains("DeviceID")) tppStatusMonitor ! TppDeviceID

              err.exClass match {
                case "TppConnectException" => {
                  context.parent ! CsOffline(config.siteId)
                  tppStatusMonitor ! Monitor
                  tppStatusMonitor ! TppDown
                }
                case "TimeoutException" | "AskTimeoutException" => {
                  context.parent ! CsOffline(config.siteId)
                  tppStatusMonitor ! TppLoggedOff
                }
                case _ => ()
              }
          }
        }
      }
    }
    case psReq: SetPatientSync => patientSyncsExecutor ! psReq
    case psRsp: PatientSync => context.parent ! psRsp
    case ServerConnected => context.actorOf(Props[SiteIdVerifier]) ! Verify
    case rsp: SiteOnline => context.parent ! rsp
    case text: String => context.parent ! text
  }
}
