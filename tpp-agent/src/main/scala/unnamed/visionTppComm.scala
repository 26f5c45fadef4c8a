/*
 * Defines the immutable messages that actors exchange about site commands, admin actions, data and
 * patient requests, monitoring, site status and synchronisation, along with two exception types. A
 * request's outcome travels in VisionTppResponse, which holds either a RequestError built from a
 * caught Throwable or a Response. Whichever side is present, it can report the originating request
 * and its id. The two patient request wrappers pair a protocol request with a configuration map
 * behind one shared trait.
 */
package unnamed

import java.util.Date

import communication._
import communication.medicalRecord.MedicalRecordRequest
import communication.patients.{AllPatientsRequest => AllPatientsRequest_Req, Patient, ChangedPatientsRequest => ChangedPatientsRequest_Req}
import general.utils.throwableToStr

/* Protocol messages exchanged with sites, agents and monitors.
 */
object visionTppComm {
  val siteOffline = "Site is offline."

  case class CmdConnect(url: String)
  case class MonitorConnect(url: String)

  // Case classes: Messages to actors. -----------------------------------------
  case class DirectedCmd(cmd: Cmd, siteId: String)

  case class DirectedCmdSeq(cmdSeq: CmdSeq, siteId: String)

  case class DirectedCmdSeqAgent(cmdSeq: CmdSeq, siteId: String)

  case class DirectedCmdSeqWatchdog(cmdSeq: CmdSeq, siteId: String)

  case class AdminAction(id: String, typE: String, siteId: String)

  case class AllSitesAdminAction(id: String, typE: String)

  case class SelectedSitesAdminAction(id: String, typE: String, sites: List[String])

  case class AdminActionResult(failed: Boolean, action: AdminAction, outputStr: String)

  case class DataRequest(username: String, password: String, table: String, siteId: String)

  case class SlotRequest(username: String, password: String, slotId: String, siteId: String)

  case class PatRequest(username: String, password: String, csid: String, nhs: String, siteId: String)

  case class MonitorRequest(typE: String, siteId: String, sendResultTo: String)

  case class MonitorResponse(result: String, sendResultTo: String)

  /**
   * A shared view of both patient request wrappers, so a handler can read the underlying request
   * and its configuration without matching on the concrete kind. Both wrapped request types must
   * therefore be subtypes of Request.
   */
  trait PatientsRequest {
    def req: Request
    def conf: Map[String, String]
  }

  case class AllPatientsRequest(req: AllPatientsRequest_Req, conf: Map[String, String]) extends PatientsRequest
  case class ChangedPatientsRequest(req: ChangedPatientsRequest_Req, conf: Map[String, String]) extends PatientsRequest

  /**
   * Encapsulates an error that occurred processing a request.
   * The exception is kept as plain strings (exMsg, exClass, exStack).
   */
  case class RequestError[A <: Request](req: A, exMsg: String, exClass: String, exStack: String)

  object RequestError {
    /**
     * Flattens the exception into three strings: its message, its simple class name and the full
     * text from throwableToStr. The message may be null when the exception was created without
     * one, since getMessage returns null then.
     */
    def apply[A <: Request](req: A, ex: Throwable): RequestError[A] = {
      new RequestError[A](req, ex.getMessage, ex.getClass.getSimpleName, throwableToStr(ex))
    }
  }

  /**
   * A wrapper (container) for a response to a request made to the VisionTppService.
   */
  case class VisionTppResponse[A <: Request, B <: Response](
                                                            // Either the processing of a request has gone wrong (Left), or we have a valid response (Right).
                                                            result: Either[RequestError[A], B],
                                                            // Something to log on completion of processing the request and preparing the response.
                                                            logMsg: Option[String] = None) {

    /**
     * Takes the id from whichever side is present: the response's originalRequest on Right, or the
     * failed request on Left. Callers can therefore correlate a result with its request without
     * first checking whether it succeeded.
     */
    def id: String = result match {
      case Right(resp) => resp.originalRequest.id
      case Left(err) => err.req.id
    }

    def request: Request = result match {
      case Right(resp) => resp.originalRequest
      case Left(err) => err.req
    }
  }

  object VisionTppResponse {
    /**
     * Failure factory: wraps the request and exception in a Left and leaves logMsg as None. The
     * response type is widened to Response because no concrete response exists.
     */
    def apply[A <: Request](req: A, ex: Throwable): VisionTppResponse[A, Response] = {
      new VisionTppResponse[A, Response](Left[RequestError[A], Response](RequestError(req, ex)))
    }

    /**
     * Success factory: the request type is fixed to Request, because the original request is only
     * reached through the response's originalRequest field.
     */
    def apply[B <: Response](resp: B): VisionTppResponse[Request, B] = {
      new VisionTppResponse[Request, B](Right[RequestError[Request], B](resp))
    }

    /**
     * Same as the success factory above, but it also stores the given text as Some(logMsg) to be
     * logged once processing completes.
     */
    def apply[B <: Response](resp: B, logMsg: String): VisionTppResponse[Request, B] = {
      new VisionTppResponse[Request, B](Right[RequestError[Request], B](resp), Some(logMsg))
    }

  }

  case class TestResult(
                         id: Int,
                         consultId: Int,
                         readTerm: String,
                         readCode: String,
                         eventDate: Date,
                         data: List[Option[String]]
                         )
  case class TestResultsRequest(mrReq: MedicalRecordRequest)
  case class TestResultsResponse(data: List[TestResult], req: TestResultsRequest)

  // Exceptions.
  case class CsError(msg: String) extends Exception(msg)
  case class TppConnectException(msg: String) extends Exception(msg)

  // Site status messages.
  case class SiteOnline(siteId: String, userName: String = System.getProperty("user.name"))
  case class AgentOffline(siteId: String)
  case class CsOffline(siteId: String)

  // Start synchronisation of appointment slots.
  case class SetSlotsSync(from: Option[Date], to: Option[Date], username: String, password: String, siteId: String,
                          locationId: Int)

  case class PatientSync(locationId: Int, siteId: String, patient: Option[Patient], error: String)

  case class PatientSyncInfo(nhs: String, lastUpdated: Long)
  // Start synchronisation of patients.
  case class SetPatientSync(
                             locationId: Int,
                             siteId: String,
                             nhsNos: Seq[PatientSyncInfo],
                             conf: Map[String, String]
                             )

}
