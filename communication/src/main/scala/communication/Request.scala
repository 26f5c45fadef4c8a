/*
 * Contract every request meets: an id, two credential sets and a details payload.
 */
package communication

trait Request {
  val id: String
  val clinicalSystemCredentials: ClinicalSystemCredentials
  val pcmCredentials: PcmCredentials
  val details: RequestDetails
}
