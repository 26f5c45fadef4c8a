package unnamed

import java.io.File

/**
 * The file in the working directory that the interactive command processor writes to.
 */
object CmdProcOutputFile {
  val name = "cmdProcOutput.txt"

  def exists(): Boolean = new File(name).exists()

  def delete(): Boolean = new File(name).delete()
}
