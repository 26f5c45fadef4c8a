package unnamed

/**
 * One patient of a patient sync, by NHS number.
 */
case class SinglePatientRequest(nhs: String, conf: Map[String, String])
