package communication

import java.util.Date

object patients {

  case class Patient(active: Boolean,
                     csid: String,
                     nhsNumber: String,
                     title: String,
                     firstName: String,
                     surname: String,
                     mobile: String,
                     homePhone: String,
                     email: String,
                     sex: String,
                     dob: Option[Date],
                     houseNameFlat: String,
                     street: String,
                     city: String,
                     postcode: String,
                     typE: Option[String],
                     smsOk: Option[Boolean])

  case class AllPatientsRequest(id: String,
                                clinicalSystemCredentials: ClinicalSystemCredentials,
                                pcmCredentials: PcmCredentials,
                                details: PatientsDetails
                               ) extends Request

  case class ChangedPatientsRequest(id: String,
                                    clinicalSystemCredentials: ClinicalSystemCredentials,
                                    pcmCredentials: PcmCredentials,
                                    details: PatientsDetails
                                   ) extends Request

  case class AllPatientsResponse(data: List[Patient], originalRequest: AllPatientsRequest) extends Response

  case class ChangedPatientsResponse(data: List[Patient], originalRequest: ChangedPatientsRequest) extends Response

  case class PatientsDetails() extends RequestDetails

}
