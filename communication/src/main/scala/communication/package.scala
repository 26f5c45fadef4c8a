/**
 * Ids as the clinical systems give them.
 */
package object communication {
  type patientCsid = String
  type patientPid = String
  type slotCsid = String
}
