package dalririx.jython

import org.python.core.{Py, PyException}
import org.python.util.PythonInterpreter

class JythonInterpreter extends PythonInterpreter {

  /**
   * Compiles the user's function. Code that Jython refuses is reported and gives false.
   */
  def checkUserFunction(userFunction: UserFunctions.UserFunction): Boolean = {
    try {
      userFunction.compiled = compile(userFunction.program)
      true
    } catch {
      case ex: PyException if ex.`match`(Py.SyntaxError) =>
        val error = ex.value
        val e = new TJSyntaxError(error.__getattr__("msg").toString,
          error.__getattr__("lineno").asInt, error.__getattr__("offset").asInt,
          "[%s]".format(userFunction.name))
        JythonErrorHandler.handleEditorError(0, e)
        false
    }
  }
}

object JythonInterpreter {

  /**
   * The interpreter that runs, set by the program that starts it; null while none runs.
   */
  var runningInterpreter: JythonInterpreter = null
}
