package jin.lang

/** A structured interpreter error carrying the source line it occurred on. */
class JinError(val line: Int, msg: String) : Exception("line $line: $msg")
