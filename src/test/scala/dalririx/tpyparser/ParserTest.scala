/*
 * Tests that UserFunctions.add stores only what the parser accepts under the preferences set as
 * system properties. It also tests that Parser reports errors at positions in the source as
 * written. The properties are cleared after each test.
 */
package dalririx.tpyparser

import dalririx.jython.{JythonInterpreter, UserFunctions}
import org.junit.Assert._
import org.junit.{After, Before, Test}

class ParserTest {

  @Before def clear(): Unit = {
    UserFunctions.functions.clear()
    JythonInterpreter.runningInterpreter = null
  }

  @After def unset(): Unit = {
    System.clearProperty("jython.repeatloop")
    System.clearProperty("jython.strictchecking")
  }

  @Test def goodDefIsStoredBadOneIsNot(): Unit = {
    UserFunctions.add("def good(x):\n    return x * 2", () => 0)
    UserFunctions.add("def bad(x):\n    return x +", () => 0, showErrors = false)
    assertEquals(Seq("good"), UserFunctions.getFunctionNames.toSeq)
  }

  /** The def is refused until the preference is set, then stored. */
  private def storedOnlyWith(key: String, value: String, name: String, code: String): Unit = {
    UserFunctions.add(code, () => 0, showErrors = false)
    assertTrue(UserFunctions.isEmpty)
    System.setProperty(key, value)
    UserFunctions.add(code, () => 0)
    assertEquals(code, UserFunctions.getFunctionBodyForName(name))
  }

  /**
   * The upper-case TRUE is enough to allow the repeat loop.
   */
  @Test def repeatLoopOnlyWithItsPreference(): Unit =
    storedOnlyWith("jython.repeatloop", "TRUE", "r", "def r():\n    repeat 3:\n        pass")

  /**
   * Dead code is refused while the property is unset, and setting it to false lets the def in.
   */
  @Test def deadCodeIsRefusedUnderStrictChecking(): Unit =
    storedOnlyWith("jython.strictchecking", "false", "d", "def d(x):\n    return x\n    x += 1")

  @Test def typeOfStoredDefAndClass(): Unit = {
    UserFunctions.add("def t(a, b, *rest):\n    return a", () => 0)
    UserFunctions.add("class C:\n    pass", () => 0)
    assertEquals(Seq("a", "b", "rest"), UserFunctions.getFunctionTypeForName("t").parameters)
    assertNull(UserFunctions.getFunctionTypeForName("C"))
  }

  /**
   * Both numbers count from zero: a line, then a column within that line.
   */
  private def errorAt(parser: Parser): (Int, Int) = {
    val (pos, _) = parser.checkSyntax().get
    (parser.lineFromPosition(pos), parser.lineOffsetFromPosition(pos))
  }

  @Test def deadCodeIsFoundInInnerBlocksOnly(): Unit = {
    val parser = new Parser(
      "def f(xs):\n    for x in xs:\n        if x:\n            return 1\n        else:\n" +
        "            break\n            x = 2\n    return 0")
    parser.rejectDeadCode = true
    assertEquals((6, 12), errorAt(parser))
  }

  @Test def repeatLoopsKeepThePositionsOfLaterLines(): Unit = {
    val parser = new Parser("def f():\n    repeat:\n        repeat 2: pass\n    return )")
    parser.repeatStatement = true
    assertEquals((3, 11), errorAt(parser))
  }
}
