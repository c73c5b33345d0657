/*
 * Keeps a name-keyed registry of user-defined Python functions and classes, each holding its
 * source text plus fields for a compiled object and a parsed function type. Source text enters
 * through add, which takes the name after "def " or "class " and trims trailing whitespace. _add
 * then either syntax-checks the text with a Parser set up from preferences or, while an
 * interpreter is running, lets that interpreter accept or reject it. Add and delete set a modified
 * flag, so saveToFile rewrites the file only after a change; loadFromFile re-adds each stored
 * block and clears the flag.
 */
package dalririx.jython

import java.io._

import org.python.core.PyObject
import dalririx.core.Preferences
import dalririx.tpyparser.Parser
import dalririx.tpyparser.types.FunctionType
import dalririx.utils.SysInfo

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.io.Source
import scala.swing.Dialog

object UserFunctions {

  /**
   * Only name and program are constructor fields, so only they take part in equality and pattern
   * matching; compiled and functionType are mutable extras.
   */
  case class UserFunction(name: String, program: String) {
    var compiled: PyObject = null
    var functionType: FunctionType = null
  }

  /**
   * Keyed by the name extracted in add, so adding the same name again replaces the earlier entry.
   */
  val functions = mutable.Map[String, UserFunction]()
  
  private var _modified = false
  def modified: Boolean = _modified
  
  /**
   * Entries whose compiled object is still null are skipped.
   */
  def getCompiledFunctions: Iterable[PyObject] = functions.values.filter({_.compiled != null}).map {
    _.compiled
  }
  
  def getFunctionNames: Iterable[String] = functions.values.map { _.name }
  
  def getNumberOfFunctions: Int = functions.size
  
  def isEmpty: Boolean = functions.isEmpty
  
  def nonEmpty: Boolean = functions.nonEmpty
  
  /**
   * Returns null, not an empty string, for an unknown name.
   */
  def getFunctionBodyForName(name: String): String = {
    functions.get(name) match {
      case Some(UserFunction(_, program)) => program
      case _ => null
    }
  }

  /**
   * The type is parsed on first request and cached in the entry; if the parser finds no type, the
   * field stays null and later calls parse again. Unknown names give null.
   */
  def getFunctionTypeForName(name: String): FunctionType = {
    functions.get(name) match {
      case Some(f) =>
        if (f.functionType == null){
          val parser = new Parser(f.program)
          parser.getTypeOfFunction(name) match{
            case Some(ft) => f.functionType = ft
            case _ =>
          }
        }
        f.functionType
      case None => null
    }
  }
  
  /**
   * A rejected program is never stored, so any earlier entry under that name stays in place.
   */
  private def _add(userFunction: UserFunction, lineIndex: ()=>Int, showErrors: Boolean): Unit = {

    if (JythonInterpreter.runningInterpreter == null) {

      val checker = new Parser(userFunction.program)
      val strictChecking = Preferences.isTrue("jython.strictchecking|True")

      checker.allowPrintAsName = true
      checker.rejectDeadCode = strictChecking
      checker.strictCode = strictChecking
      checker.repeatStatement = Preferences.isTrue("jython.repeatloop")
      checker.sagePower = Preferences.isTrue("jython.sagepowerop")
      checker.flatFunctions = Preferences.isTrue("jython.flatfunctions")
      checker.parser.parserState.protectFunctions = Preferences.isTrue("jython.protectfunctions")

      checker.checkSyntax() match {
        case Some((pos, msg)) =>
          if (showErrors) {
            val line = checker.lineFromPosition(pos) + 1 + lineIndex()
            val offset = checker.lineOffsetFromPosition(pos)
            val e = new TJSyntaxError(msg, line, offset, "[%s]".format(userFunction.name))
            JythonErrorHandler.handleEditorError(0, e)
          }
        case _ =>
          functions(userFunction.name) = userFunction
      }
    } else if (JythonInterpreter.runningInterpreter.checkUserFunction(userFunction)) {
      functions(userFunction.name) = userFunction
    }
  }

  /**
   * Names keep only characters above space: "def foo (x):" becomes "foo (x):", then "foo ", then
   * "foo". The modified flag is set even when _add rejects the code.
   */
  def add(code: String, lineIndex: ()=>Int, showErrors: Boolean = true): Unit = {
    if (code.startsWith("def ")) {
      val name = code.drop(4).takeWhile({_ != '('}).filter{_ > ' '}
      if (name == ""){
        Dialog.showMessage(
          message = "Cannot define function/command: invalid code sequence!",
          messageType = Dialog.Message.Error
        )
      } else {
        // Trailing whitespace and newlines are cut, so stored programs end on their last visible
        // character and saveToFile adds the separating blank line itself.
        var i = code.length
        while (i > 0 && code(i - 1).isWhitespace)
          i -= 1
        _add(UserFunction(name, code.take(i)), lineIndex, showErrors)
        _modified = true
      }
    } else if (code.startsWith("class ")) {
            // Class names stop at '(' or ':', so "class A:" and "class A(B):" both give "A".
            val name = code.drop(6).takeWhile({ c => c != '(' && c != ':' }).filter{_ > ' '}
            if (name == ""){
              Dialog.showMessage(
                message = "Cannot define class: invalid code sequence!",
                messageType = Dialog.Message.Error
              )
            } else {
              var i = code.length
              while (i > 0 && code(i - 1).isWhitespace)
                i -= 1
              _add(UserFunction(name, code.take(i)), lineIndex, showErrors)
              _modified = true
            }
    } else if (code == null || code.isEmpty || !code.head.isWhitespace) {
      Dialog.showMessage(
        message = "Cannot define function/command: invalid code sequence!",
        messageType = Dialog.Message.Error
      )
      throw new RuntimeException("Invalid code sequence")
    } else add(code.dropWhile(_.isWhitespace), lineIndex, showErrors)
  }
  
  /**
   * Marks the registry modified even when no entry had this name.
   */
  def delete(name: String) {
    functions.remove(name)
    _modified = true
  }

  /**
   * Resolved once, on first access; later preference changes or new files do not move it.
   */
  lazy val filename: String = find_filename
  
  /**
   * Checks four preferences, then the first existing candidate file, then tries creating a Lib
   * directory under the working directory and then under the jar path, and finally falls back to a
   * file in the home directory, or null when user.home is unset or empty.
   */
  private def find_filename: String = {

    if (Preferences.isDefined("userfunctionfile")) {
      return Preferences("userfunctionfile")
    }
    if (Preferences.isDefined("savedfunctions.file")) {
      return Preferences("savedfunctions.file")
    }
    if (Preferences.isDefined("savedfunctions.dir")) {
      return new File(Preferences("savedfunctions.dir"), ".userfunctions.$py").getAbsolutePath
    }
    if (Preferences.isDefined("savedfunctions.path")) {
      return new File(Preferences("savedfunctions.path"), ".userfunctions.$py").getAbsolutePath
    }

    val locations = Array[File](
      new File(new File(Preferences.workingDirectory, "Lib"), ".userfunctions.$py"),
      new File(Preferences.workingDirectory , ".userfunctions.$py"),
      new File(new File(SysInfo.jarPathN, "Lib"), ".userfunctions.$py"),
      new File(SysInfo.jarPathN, ".userfunctions.$py"),
      new File(new File(System.getProperty("user.home"), "dalririx"), ".userfunctions.$py"),
      new File(System.getProperty("user.home"), ".tj-userfunctions.$py"),
      new File(System.getProperty("user.home"), ".userfunctions.$py"),
      new File(new File(System.getProperty("user.dir"), "dalririx"), ".userfunctions.$py"),
      new File(System.getProperty("user.dir"), ".tj-userfunctions.$py"),
      new File(System.getProperty("user.dir"), ".userfunctions.$py")
    )

    for (loc <- locations) {
      if (loc.exists()) {
        val name = loc.getAbsolutePath
        if (Preferences.isDebugMode){
          println("Loading/Saving user functions: " + name)
        }
        return name
      }
    }

    val f = new File(Preferences.workingDirectory + "Lib")
    if (Preferences.isDebugMode){
      println("Trying user functions @" + f.getAbsolutePath)
    }
    // The Lib directory is only created when the working directory itself exists.
    if (new File(Preferences.workingDirectory).exists()) {
      f.mkdirs()
    }
    if (f.exists()) {
      return Preferences.workingDirectory + "Lib/.userfunctions.$py"
    }
    
    val f2 = new File(SysInfo.jarPathN + "Lib")
    f2.mkdirs()
    if (f2.exists()) {
      return SysInfo.jarPathN + "Lib/.userfunctions.$py"
    }
    if (Preferences.isDebugMode){
      println("Failed to find a user path @ " + f2.getAbsolutePath)
    }

    var path = System.getProperty("user.home")
    val homeFilename: String = if (path != null && !path.equals("")) {
      // Appends a separator in the style the path already uses: "/home/u" gives
      // "/home/u/.tj-userfunctions.$py".
      if ((path.last != '\\') && (path.last != '/')) {
        if (path.contains('\\')) path = path + '\\'
        else path = path + '/' 
      }
      path + ".tj-userfunctions.$py"
    } else null
    if (Preferences.isDebugMode){
      println("Using user.dir: " + homeFilename)
    }
    return homeFilename
    
  }
  
  def loadFromFile() {
    
    // Errors are not shown, so a stored block that fails the syntax check is dropped without
    // notice.
    def add(buffer: ArrayBuffer[String]) {
      if (buffer.nonEmpty) {
        UserFunctions.add(buffer.mkString("\n"), () => 0, showErrors = false)
        buffer.clear()
      }
    }
    
    if (filename != null) {
      val buffer = ArrayBuffer[String]()
      val f = new File(filename)
      if (f.exists()) {
        // Read as UTF-8, the charset saveToFile writes.
        val source = Source.fromFile(f, "UTF-8")
      	try for (line <- source.getLines()) {
      	  // A line starting with "def " or "class " closes the block gathered so far, so each stored
      	  // program is re-added separately. Blank lines are dropped.
      	  if (line.startsWith("def ") || line.startsWith("class ")) add(buffer)
          if (line != "") buffer += line
      	} finally source.close()
      	// Flushes the last block, which no following "def " or "class " line closed.
      	add(buffer)
        // The re-adds set the flag; clearing it keeps an unchanged load from being rewritten.
        _modified = false 
      }
    }
  }
  
  def saveToFile() {
    // Writes only after a change, even when no function is left. The file is overwritten and each
    // program is followed by a blank line.
    if (_modified) {
      if (filename != null) {
        val f = new File(filename)
        val writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"))
        try{
          // Programs are written in the map's iteration order, not the order they were added.
          for (function <- functions.values) {
            writer.write(function.program)
            writer.write("\n\n")
          }
        } finally {
          writer.close()
        }
      }
    }
  }
  
}
