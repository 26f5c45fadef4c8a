package communication

import java.util.Date

object readCode {

  case class ReadCodeRequest(id: String,
                             clinicalSystemCredentials: ClinicalSystemCredentials,
                             pcmCredentials: PcmCredentials,
                             details: ReadCodeDetails
                            ) extends Request

  /**
   * patientId is an NHS number, or "p_" and the clinical system's pseudo number.
   */
  case class ReadCodeDetails(patientId: String,
                             readcodeValue: String,
                             readcodeDescription: String,
                             typE: Type,
                             numericalValue: Option[NumericalValue],
                             assignedDate: Date) extends RequestDetails

  case class NumericalValue(value: String, units: String)

  sealed trait Type

  object Type {
    case object Snomed extends Type
    case object Ctv3 extends Type
  }

  case class ReadCodeResponse(outcome: Outcome, originalRequest: ReadCodeRequest) extends Response

  case class BloodPressureRequest(id: String,
                                  clinicalSystemCredentials: ClinicalSystemCredentials,
                                  pcmCredentials: PcmCredentials,
                                  details: BloodPressureDetails
                                 ) extends Request

  case class BloodPressureDetails(val1: ReadCodeDetails, val2: ReadCodeDetails) extends RequestDetails

  case class BloodPressureResponse(outcome: Outcome, originalRequest: BloodPressureRequest) extends Response

}
