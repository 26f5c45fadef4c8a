package unnamed

import visionTppComm.AdminAction

/**
 * The commands of a CmdSeq followed by their output.
 */
case class CmdSeqOutput(output: String, action: AdminAction) extends ConsoleMsg
