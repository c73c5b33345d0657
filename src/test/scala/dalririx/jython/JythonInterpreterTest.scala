/*
 * Tests that UserFunctions.add reports refused code and stores only accepted code, with and
 * without a running interpreter. It also checks that an interpreter can call a stored function
 * after running its compiled code. Each test starts with an empty store and no running
 * interpreter, because both are kept in shared objects.
 */
package dalririx.jython

import java.awt.HeadlessException
import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.{Before, Test}

class JythonInterpreterTest {

  @Before def clear(): Unit = {
    UserFunctions.functions.clear()
    JythonInterpreter.runningInterpreter = null
  }

  /**
   * Runs code with Console.err redirected, since JythonErrorHandler writes its reports there, and
   * returns what was written.
   */
  private def errors(code: => Unit): String = {
    val err = new ByteArrayOutputStream()
    Console.withErr(err)(code)
    err.toString
  }

  @Test def errorIsReportedAtTheEditorsLine(): Unit = {
    val report = errors(UserFunctions.add("def bad(x):\n    y = 1\n    return x +", () => 3))
    // The parser's zero-based line is 2, so the editor's is 2 + 1 + 3.
    assertTrue(report, report.contains("[bad], line 6, column 13"))
    assertTrue(UserFunctions.isEmpty)
  }

  @Test def runningInterpreterCompilesTheFunction(): Unit = {
    val interpreter = new JythonInterpreter
    JythonInterpreter.runningInterpreter = interpreter
    UserFunctions.add("def twice(x):\n    return 2 * x", () => 0)
    // exec must run first so that twice is defined before eval calls it.
    UserFunctions.getCompiledFunctions.foreach(interpreter.exec)
    assertEquals(42, interpreter.eval("twice(21)").asInt)
  }

  @Test def codeThatTheInterpreterRefusesIsNotStored(): Unit = {
    JythonInterpreter.runningInterpreter = new JythonInterpreter
    // This parses, but Jython's compiler refuses it.
    val report = errors(UserFunctions.add("def gen():\n    yield 1\n    return 2", () => 0))
    assertTrue(report, report.contains("[gen], line 3"))
    assertTrue(UserFunctions.isEmpty)
  }

  @Test def onlyDefsAndClassesAreTaken(): Unit = {
    UserFunctions.add("  def indented():\n    pass", () => 0)
    assertEquals(Seq("indented"), UserFunctions.getFunctionNames.toSeq)
    // A source with no def or class is expected to throw HeadlessException, and the def stored
    // before it stays.
    assertThrows(classOf[HeadlessException], () => UserFunctions.add("x = 1", () => 0))
    assertEquals(1, UserFunctions.getNumberOfFunctions)
  }
}
