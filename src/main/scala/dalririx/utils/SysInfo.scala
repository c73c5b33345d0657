package dalririx.utils

import java.io.File

object SysInfo {

  /**
   * The folder of the jar, or the classes folder, that holds the program's classes, ending with the
   * file separator.
   */
  def jarPathN: String = {
    val location = new File(getClass.getProtectionDomain.getCodeSource.getLocation.toURI)
    (if (location.isFile) location.getParentFile else location).getAbsolutePath + File.separator
  }
}
