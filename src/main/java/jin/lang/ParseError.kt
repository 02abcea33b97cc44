package jin.lang

/** A syntax or structure error, with the line it occurred on. */
class ParseError(val line: Int, msg: String) : Exception("line $line: $msg")
