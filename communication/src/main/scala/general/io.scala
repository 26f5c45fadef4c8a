/*
 * Helpers for renaming files, creating directory chains and appending text to files.
 */
package general

import java.io.{File, FileWriter}

import scala.util.Try

object io {
  
  def mv(oldName: String, newName: String) =
    // Yields false both when the rename fails and when it throws.
    Try(new File(oldName).renameTo(new File(newName))).getOrElse(false)
      
  def createDirs(path: String) = {
    val theDir = new File(path)
    theDir.mkdirs()
  }
  
  def writeFile(content: String, path: String) = {
    // The true flag appends to an existing file.
    val writer = new FileWriter(path, true) 
    writer.write(content)
    writer.close()  
  }
  
}
