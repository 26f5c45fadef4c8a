/*
 * Reports slot changes at one location: updated slots with their status, and deleted slot ids.
 */
package communication

object slotsSync {

  import communication.fullSlots.SlotStatus

  case class ChangedSlot(csid: String, patientCsId: Option[String], status: SlotStatus)

  case class SlotsSync(locationId: Int, updated: List[ChangedSlot], deleted: List[String])

}
