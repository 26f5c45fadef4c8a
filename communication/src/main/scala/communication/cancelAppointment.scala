package communication

object cancelAppointment {

  case class CancelAppointmentRequest(id: String,
                                      clinicalSystemCredentials: ClinicalSystemCredentials,
                                      pcmCredentials: PcmCredentials,
                                      details: CancelAppointmentDetails
                                     ) extends Request

  case class CancelAppointmentResponse(outcome: Outcome, originalRequest: CancelAppointmentRequest) extends Response

  case class CancelAppointmentDetails(appointmentId: String, patientId: String) extends RequestDetails

}
