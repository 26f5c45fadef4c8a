/*
 * On construction, checks that the config.file system property names an existing file. If the
 * property is missing, it throws unless the DEVELOPMENT_PC environment variable is set, in which
 * case it only prints a warning.
 */
package mideBex

import java.io.File

import general.utils

trait ConfigFileCheck {
  val configFile = System.getProperty("config.file")
  if (configFile != null) {
    if (! new File(configFile).exists()) throw new Exception(s"Config: File $configFile not found.")
  } else {
    utils.getEnvVar("DEVELOPMENT_PC") match {
      case Some(_) => System.err.println("Config: -Dconfig.file property not set, will use settings from 'application.conf'.")
      case None =>   throw new Exception("Config: -Dconfig.file property not set. If running from IDE (non-production), set DEVELOPMENT_PC env var to suppress the exception.")
    }
  }
}
