package dalririx.core

import java.io.File

/**
 * The user's settings, read from Java system properties (-Dkey=value).
 */
object Preferences {

  def apply(key: String): String = System.getProperty(key)

  def isDefined(key: String): Boolean = System.getProperty(key) != null

  /**
   * spec is "key" or "key|Default". A key that is not set takes Default, and without one is false.
   */
  def isTrue(spec: String): Boolean = {
    val (key, default) = spec.span(_ != '|')
    Option(System.getProperty(key)).getOrElse(default.drop(1)).equalsIgnoreCase("true")
  }

  /**
   * The directory the program runs in, ending with the file separator.
   */
  def workingDirectory: String =
    System.getProperty("user.dir").stripSuffix(File.separator) + File.separator

  def isDebugMode: Boolean = isTrue("debug")
}
