package unnamed

import communication.patients.Patient

/**
 * The patient found, or None and the error.
 */
case class SinglePatientResponse(nhs: String, patient: Option[Patient], error: String)
