/*
 * Declares a message carrying a single nhs string and no other state.
 */
package unnamed

case class RetryPatient(nhs: String)
