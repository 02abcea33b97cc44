package jin.lang

/** A tokenizing error (bad character, unterminated string, bad indentation), with its line. */
class LexError(val line: Int, msg: String) : Exception("line $line: $msg")
