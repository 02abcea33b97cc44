/*
 * Holds one lexed token: its kind, source text and line number.
 */
package jin.lang

data class Token(val type: TokType, val text: String, val line: Int)
