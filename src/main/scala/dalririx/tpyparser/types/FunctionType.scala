package dalririx.tpyparser.types

/**
 * A function's name and its parameter names, as the parser read them.
 */
case class FunctionType(name: String, parameters: Seq[String])
