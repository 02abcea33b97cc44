package jin.lang

/** `return` unwinds to the enclosing function call as a thrown signal. */
class ReturnSignal(val value: JVal) : Exception()
