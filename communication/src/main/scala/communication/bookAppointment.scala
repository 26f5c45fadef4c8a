package communication

object bookAppointment {

  case class BookAppointmentRequest(id: String,
                                    clinicalSystemCredentials: ClinicalSystemCredentials,
                                    pcmCredentials: PcmCredentials,
                                    details: BookAppointmentDetails
                                   ) extends Request

  case class BookAppointmentResponse(outcome: Outcome, originalRequest: BookAppointmentRequest) extends Response

  case class BookAppointmentDetails(slotCsId: String, patientId: String, reason: String, note: String) extends RequestDetails

}
