package dalririx.jython

import scala.io.Source

/**
 * The calling program's part: loads the stored functions, adds those in the Python files named on
 * the command line, lists each stored name with its type and saves them again.
 */
object UserFunctionsExample {

  def main(args: Array[String]): Unit = {
    UserFunctions.loadFromFile()
    for (file <- args) {
      val source = Source.fromFile(file, "UTF-8")
      try UserFunctions.add(source.mkString, () => 0) finally source.close()
    }
    for (name <- UserFunctions.getFunctionNames)
      println(name + ": " + UserFunctions.getFunctionTypeForName(name))
    UserFunctions.saveToFile()
    println(UserFunctions.filename)
  }
}
