package dalririx.jython

/**
 * A syntax error in the user's code, at a line (from 1) and column of the named file.
 */
class TJSyntaxError(val msg: String, val line: Int, val offset: Int, val filename: String)
  extends Exception(msg)
