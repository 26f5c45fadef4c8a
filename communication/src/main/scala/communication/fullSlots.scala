package communication

import java.util.Date

object fullSlots {

  case class SlotsRequest(id: String,
                          clinicalSystemCredentials: ClinicalSystemCredentials,
                          pcmCredentials: PcmCredentials,
                          details: SlotsDetails
                         ) extends Request

  case class SlotsResponse(data: Map[Session, List[Slot]], originalRequest: SlotsRequest) extends Response

  case class SlotsDetails(fromDate: Date, toDate: Date) extends RequestDetails

  case class SessionHolder(csid: String, firstName: String, surname: String, title: String)

  case class Session(csid: String, holder: SessionHolder, location: String, date: Date, schedule: Option[String])

  case class Slot(csid: String,
                  patientCsid: Option[String],
                  slotType: Option[String],
                  status: SlotStatus,
                  start: Date,
                  duration: Int,
                  owner: SessionHolder,
                  actualCapacity: Option[Int])

  sealed trait SlotStatus

  object SlotStatus {
    case object Available extends SlotStatus
    case object Booked extends SlotStatus
    case object Attended extends SlotStatus
    case object DidNotAttend extends SlotStatus
    case object Unknown extends SlotStatus
  }

}
