package communication

object medicalRecord {

  case class MedicalRecordRequest(id: String,
                                  clinicalSystemCredentials: ClinicalSystemCredentials,
                                  pcmCredentials: PcmCredentials,
                                  details: MedicalRecordDetails
                                 ) extends Request

  case class MedicalRecordDetails() extends RequestDetails

}
