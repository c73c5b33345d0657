package dalririx.jython

import java.io.File

import org.junit.Assert._
import org.junit.{Before, BeforeClass, Test}

object UserFunctionsFileTest {

  @BeforeClass def nameTheFile(): Unit = {
    // filename is resolved once, so the file is named before it is first read.
    val file = File.createTempFile("userfunctions", ".py")
    file.deleteOnExit()
    System.setProperty("userfunctionfile", file.getPath)
  }
}

class UserFunctionsFileTest {

  @Before def clear(): Unit = {
    UserFunctions.functions.clear()
    JythonInterpreter.runningInterpreter = null
  }

  @Test def saveDeleteLoadGivesBackDefAndClass(): Unit = {
    // Non-ASCII text comes back whole whatever the default charset (the tests run under ISO-8859-1).
    val f = "def f(x):\n    return x + u\"\u00e9\""
    val x = "class X:\n    pass"
    UserFunctions.add(f, () => 0)
    UserFunctions.add(x, () => 0)
    UserFunctions.saveToFile()
    UserFunctions.delete("f")
    UserFunctions.delete("X")
    UserFunctions.loadFromFile()
    val bodies =
      UserFunctions.getFunctionNames.map(n => n -> UserFunctions.getFunctionBodyForName(n))
    assertEquals(Map("f" -> f, "X" -> x), bodies.toMap)
    assertFalse(UserFunctions.modified)
  }

  @Test def deletingEveryFunctionLeavesNothingToLoad(): Unit = {
    UserFunctions.add("def g():\n    return 2", () => 0)
    UserFunctions.saveToFile()
    UserFunctions.delete("g")
    UserFunctions.saveToFile()
    UserFunctions.loadFromFile()
    assertTrue(UserFunctions.isEmpty)
  }
}
