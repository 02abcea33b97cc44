package jin.lang

/** Signal used for `continue`. */
class ContinueSignal : Exception()
