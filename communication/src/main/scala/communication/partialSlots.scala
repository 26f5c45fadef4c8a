/*
 * Models a slots query over a date range, carrying an id and both credential sets, and its reply
 * mapping each Session to a Slot list.
 */
package communication

import java.util.Date

import communication.fullSlots.{Session, Slot}

object partialSlots {

  case class PartialSlotsRequest(id: String,
                                 clinicalSystemCredentials: ClinicalSystemCredentials,
                                 pcmCredentials: PcmCredentials,
                                 details: PartialSlotsDetails
                                ) extends Request

  /**
   * Carries the whole request, id and credentials included, alongside the result.
   */
  case class PartialSlotsResponse(data: Map[Session, List[Slot]], originalRequest: PartialSlotsRequest) extends Response

  case class PartialSlotsDetails(fromDate: Date, toDate: Date) extends RequestDetails

}
