package unnamed

import visionTppComm.AdminAction

/**
 * Commands run one after another in a new command processor, for an admin action.
 */
case class CmdSeq(cmds: List[String], action: AdminAction) extends ConsoleMsg
