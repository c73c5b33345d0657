package dalririx.tpyparser

import dalririx.tpyparser.types.FunctionType
import org.python.antlr.ast._
import org.python.antlr.base.stmt
import org.python.core.{CompileMode, CompilerFlags, ParserFacade, Py, PyException, PySystemState}

import scala.jdk.CollectionConverters._
import scala.util.matching.Regex

/**
 * Checks Python source and reads the types of its functions. The parsing itself is Jython's; the
 * fields widen or narrow what it accepts. Those that change neither are kept as set.
 */
class Parser(source: String) {

  var allowPrintAsName = false
  var rejectDeadCode = false
  var strictCode = false
  var repeatStatement = false
  var sagePower = false
  var flatFunctions = false
  object parser { object parserState { var protectFunctions = false } }

  /**
   * None when the source is good, else the error's position in the source and its message.
   */
  def checkSyntax(): Option[(Int, String)] = {
    try {
      val module = parse()
      if (rejectDeadCode) {
        deadCode(module.getInternalBody).minByOption(s => (s.getLineno, s.getCol_offset)).map { s =>
          (position(s.getLineno, s.getCol_offset), "unreachable code")
        }
      } else None
    } catch {
      case e: PyException if e.`match`(Py.SyntaxError) =>
        val error = e.value
        Some((position(error.__getattr__("lineno").asInt, error.__getattr__("offset").asInt),
          error.__getattr__("msg").toString))
    }
  }

  def lineFromPosition(pos: Int): Int = source.take(pos).count(_ == '\n')

  def lineOffsetFromPosition(pos: Int): Int = pos - source.lastIndexOf('\n', pos - 1) - 1

  /**
   * The type of the top-level def of that name, or None where there is none or the source does not
   * parse.
   */
  def getTypeOfFunction(name: String): Option[FunctionType] = {
    try {
      parse().getInternalBody.asScala.collectFirst {
        case d: FunctionDef if d.getInternalName == name =>
          val args = d.getInternalArgs
          val names = args.getInternalArgs.asScala.toSeq.collect { case n: Name => n.getInternalId }
          FunctionType(name, names ++ Option(args.getInternalVararg) ++
            Option(args.getInternalKwarg))
      }
    } catch {
      case e: PyException if e.`match`(Py.SyntaxError) => None
    }
  }

  private def parse(): Module = {
    PySystemState.initialize()
    // "repeat n:" and "repeat:" become loops of Python's own on the same line, so later lines keep
    // their positions.
    val program = if (!repeatStatement) source else """(?m)^([ \t]*)repeat\b([^:=\n]*):""".r
      .replaceAllIn(source, m => Regex.quoteReplacement(m.group(1) +
        (if (m.group(2).trim.isEmpty) "while True:" else "for _ in range(" + m.group(2) + "):")))
    ParserFacade.parse(program, CompileMode.exec, "<user function>", new CompilerFlags())
      .asInstanceOf[Module]
  }

  /**
   * Jython's line counts from 1 and its offset from 0. A position past the end is the end.
   */
  private def position(line: Int, offset: Int): Int = {
    val lineStart = source.linesWithSeparators.take(line - 1).map(_.length).sum
    math.min(lineStart + math.max(offset, 0), source.length)
  }

  /**
   * Each statement that follows a return, break, continue or raise in the same block, in this
   * block and the blocks within it.
   */
  private def deadCode(block: java.util.List[stmt]): Seq[stmt] = {
    val statements = block.asScala.toSeq
    statements.zip(statements.drop(1)).collect {
      case (_: Return | _: Break | _: Continue | _: Raise, next) => next
    } ++ statements.flatMap(innerBlocks).flatMap(deadCode)
  }

  private def innerBlocks(s: stmt): Seq[java.util.List[stmt]] = s match {
    case d: FunctionDef => Seq(d.getInternalBody)
    case c: ClassDef => Seq(c.getInternalBody)
    case i: If => Seq(i.getInternalBody, i.getInternalOrelse)
    case f: For => Seq(f.getInternalBody, f.getInternalOrelse)
    case w: While => Seq(w.getInternalBody, w.getInternalOrelse)
    case w: With => Seq(w.getInternalBody)
    case t: TryExcept => Seq(t.getInternalBody, t.getInternalOrelse) ++
      t.getInternalHandlers.asScala.collect { case h: ExceptHandler => h.getInternalBody }
    case t: TryFinally => Seq(t.getInternalBody, t.getInternalFinalbody)
    case _ => Nil
  }
}
