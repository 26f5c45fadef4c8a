/*
 * Enumerates eight fixed result kinds as case objects; being sealed, new kinds can only be added
 * in this file, and pattern matches on Outcome get exhaustiveness checks.
 */
package communication

sealed trait Outcome

object Outcome {
  case object TechnicalError extends Outcome
  case object OtherError extends Outcome
  case object Ok extends Outcome
  case object AccessDenied extends Outcome
  case object NoData extends Outcome
  case object SlotRemoved extends Outcome
  case object ReadCodeEmisFilingError extends Outcome
  case object ReadCodeEmisFilingError_ObjRefNotSetToAnInst extends Outcome
}
