package unnamed

/**
 * The DeviceID that TPP hands out, sent with every later request.
 */
object DeviceId {
  type DeviceId = String

  @volatile private var id: DeviceId = ""

  def get: DeviceId = id

  def set(newId: String): DeviceId = {
    if (newId.nonEmpty) id = newId
    id
  }
}
