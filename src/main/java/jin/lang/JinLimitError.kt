package jin.lang

/** A resource ceiling was hit (steps, loop iterations, call depth, host quotas), with its line. */
class JinLimitError(val line: Int, msg: String) : Exception("line $line: $msg")
