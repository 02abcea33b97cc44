/*
 * Declares an exception type, visible only inside this module, that carries no message, cause or
 * fields.
 */
package jin.lang

internal class BreakSignal : Exception()
