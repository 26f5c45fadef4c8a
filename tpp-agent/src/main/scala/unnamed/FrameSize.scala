package unnamed

/**
 * The largest frame that the length byte in front of it can state.
 */
object FrameSize {
  def apply(): Int = 255
}
