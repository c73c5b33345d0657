package dalririx.jython

object JythonErrorHandler {

  /**
   * Reports the error to the user on the error stream, its line shifted by lineOffset.
   */
  def handleEditorError(lineOffset: Int, error: TJSyntaxError): Unit = {
    Console.err.println("%s, line %d, column %d: %s".format(
      error.filename, error.line + lineOffset, error.offset, error.msg))
  }
}
