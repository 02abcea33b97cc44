/*
 * Scans source text once, left to right, into the Token list the parser reads. It tracks the
 * cursor i, the line number, a stack of open indentation widths and the bracket depth. At the
 * start of each line tokenize measures indentation and skips blank and comment lines; after that
 * each character goes to number, word, string or symbol, which append tokens stamped with the
 * current line through add. State stays in the instance, so a second tokenize call returns the
 * same list with one more EOF.
 */
package jin.lang

/**
 * Turns source text into the tokens [Parser] reads. Every logical line that has tokens ends
 * with NEWLINE; indentation opens and closes blocks with INDENT/DEDENT, as in Python; blank and
 * comment-only lines (`#` to end of line) give no tokens; inside `(` `[` `{` lines join up.
 * The list always ends with EOF. [name] is the file label.
 */
class Lexer(source: String, val name: String) {
    /**
     * Windows line endings become a single \n for line counting; a lone \r is kept and then
     * rejected by symbol as an unexpected character.
     */
    private val src = source.replace("\r\n", "\n")
    private val tokens = mutableListOf<Token>()
    /**
     * Stack of open block widths; the bottom 0 is never popped, so the outermost level is column
     * 0.
     */
    private val indents = mutableListOf(0)
    private var i = 0
    private var line = 1
    /**
     * While any bracket is open, newlines give no tokens and the next line's leading spaces are
     * skipped instead of measured.
     */
    private var depth = 0

    fun tokenize(): List<Token> {
        var lineStart = true
        while (i < src.length) {
            if (lineStart) {
                val w = i
                while (i < src.length && (src[i] == ' ' || src[i] == '\t')) i++
                if (i < src.length && src[i] == '#') skipComment()
                if (i >= src.length) break
                // A blank or comment-only line is skipped whole, so it neither changes indentation
                // nor yields NEWLINE.
                if (src[i] == '\n') { i++; line++; continue }
                // Tabs in leading whitespace are refused only after the blank-line check, so a tab
                // on an otherwise empty line passes.
                if ('\t' in src.substring(w, i)) throw LexError(line, "use spaces, not tabs, to indent")
                // With the stack at [0, 4], a line at width 8 pushes 8 and emits INDENT; a line at
                // width 0 pops 4 and emits one DEDENT.
                indent(i - w)
                lineStart = false
            }
            val c = src[i]
            when {
                c == '\n' -> {
                    if (depth == 0) { add(TokType.NEWLINE, "end of line"); lineStart = true }
                    i++; line++
                }
                c == ' ' || c == '\t' -> i++
                c == '#' -> skipComment()
                c in '0'..'9' -> number()
                c.isLetter() || c == '_' -> word()
                c == '"' -> string()
                else -> symbol(c)
            }
        }
        if (depth > 0) throw LexError(line, "a bracket is never closed")
        // Input without a final newline still gets its last NEWLINE; then every open block is
        // closed with a DEDENT before EOF.
        if (!lineStart) add(TokType.NEWLINE, "end of line")
        while (indents.size > 1) { indents.removeAt(indents.size - 1); add(TokType.DEDENT, "end of block") }
        add(TokType.EOF, "end of file")
        return tokens
    }

    private fun add(type: TokType, text: String) { tokens.add(Token(type, text, line)) }

    private fun skipComment() { while (i < src.length && src[i] != '\n') i++ }

    private fun indent(width: Int) {
        if (width > indents.last()) { indents.add(width); add(TokType.INDENT, "indentation"); return }
        while (width < indents.last()) {
            indents.removeAt(indents.size - 1)
            add(TokType.DEDENT, "end of block")
            // A dedent must land on an earlier width: with [0, 4], width 2 pops 4, emits DEDENT,
            // then fails because 2 > 0.
            if (width > indents.last()) throw LexError(line, "inconsistent indentation")
        }
    }

    private fun number() {
        val start = i
        while (i < src.length && src[i] in '0'..'9') i++
        if (i + 1 < src.length && src[i] == '.' && src[i + 1] in '0'..'9') {
            // A dot joins the number only when a digit follows, so "1.x" gives NUMBER 1 then DOT;
            // numbers carry no sign or exponent here.
            i++
            while (i < src.length && src[i] in '0'..'9') i++
        }
        add(TokType.NUMBER, src.substring(start, i))
    }

    private fun word() {
        val start = i
        while (i < src.length && (src[i].isLetterOrDigit() || src[i] == '_')) i++
        val w = src.substring(start, i)
        // Keywords match exactly and case-sensitively; any other run of letters, digits and
        // underscores is an identifier, and isLetter also accepts non-ASCII letters.
        add(KEYWORDS[w] ?: TokType.IDENT, w)
    }

    private fun string() {
        val b = StringBuilder()
        i++
        while (true) {
            // Strings cannot span lines, so reaching a newline or the end before the closing quote
            // is an error.
            if (i >= src.length || src[i] == '\n') throw LexError(line, "unterminated string")
            val c = src[i++]
            if (c == '"') break
            if (c != '\\') { b.append(c); continue }
            // A backslash at the very end reads as a space, which then fails as an unknown escape.
            val e = if (i < src.length) src[i++] else ' '
            b.append(
                when (e) {
                    'n' -> '\n'
                    't' -> '\t'
                    'r' -> '\r'
                    '"', '\\' -> e
                    'u' -> {
                        // Exactly four hex digits of either case follow, giving one UTF-16 char.
                        val h = src.substring(i, minOf(i + 4, src.length))
                        if (h.length < 4 || !h.all { it.lowercaseChar() in "0123456789abcdef" }) throw LexError(line, "bad \\u escape in string")
                        i += 4
                        h.toInt(16).toChar()
                    }
                    else -> throw LexError(line, "unknown escape '\\$e' in string")
                }
            )
        }
        add(TokType.STRING, b.toString())
    }

    private fun symbol(c: Char) {
        val two = if (i + 1 < src.length) src.substring(i, i + 2) else ""
        // Two-character operators are tried first, so "<=" is one LTE token, not LT then ASSIGN.
        TWO[two]?.let { add(it, two); i += 2; return }
        val t = ONE[c] ?: throw LexError(line, "unexpected character '$c'")
        // Depth counts brackets of any kind without pairing them, so "(]" balances, and a closer
        // at depth 0 still emits its token but leaves depth at 0.
        if (c in "([{") depth++
        if (c in ")]}" && depth > 0) depth--
        add(t, c.toString())
        i++
    }

    private companion object {
        val KEYWORDS = mapOf(
            "let" to TokType.LET, "fun" to TokType.FUN, "if" to TokType.IF, "else" to TokType.ELSE,
            "while" to TokType.WHILE, "for" to TokType.FOR, "in" to TokType.IN, "return" to TokType.RETURN,
            "and" to TokType.AND, "or" to TokType.OR, "not" to TokType.NOT, "true" to TokType.TRUE,
            "false" to TokType.FALSE, "missing" to TokType.MISSING, "break" to TokType.BREAK,
            "continue" to TokType.CONTINUE,
        )
        val TWO = mapOf("==" to TokType.EQ, "!=" to TokType.NEQ, "<=" to TokType.LTE, ">=" to TokType.GTE)
        val ONE = mapOf(
            '(' to TokType.LPAREN, ')' to TokType.RPAREN, '[' to TokType.LBRACKET, ']' to TokType.RBRACKET,
            '{' to TokType.LBRACE, '}' to TokType.RBRACE, ',' to TokType.COMMA, ':' to TokType.COLON,
            '.' to TokType.DOT, '+' to TokType.PLUS, '-' to TokType.MINUS, '*' to TokType.STAR,
            '/' to TokType.SLASH, '%' to TokType.PERCENT, '<' to TokType.LT, '>' to TokType.GT, '=' to TokType.ASSIGN,
        )
    }
}
