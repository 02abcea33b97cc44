/*
 * Parses text that must be a single JSON object into nested Kotlin maps, lists, strings, Booleans,
 * Longs and Doubles. parseObject makes one Reader, whose cursor i only moves forward. value()
 * picks obj, arr, str, word or num from the next character, and those call value() again for
 * nested members. Every error goes through fail, which throws IllegalArgumentException with the
 * cursor position.
 */
package holdings.brirorio.jincore

/**
 * The hive's one JSON reader (strict RFC 8259). Objects keep document order, integers that fit
 * come back as Long, other numbers as Double; anything after the top-level object is an error.
 */
object HiveJson {
    fun parseObject(text: String): Map<String, Any?> {
        val p = Reader(text)
        p.ws()
        // The first non-blank character is checked before reading, so a top-level array or scalar
        // is refused and the cast at the end cannot fail.
        if (p.peek() != '{') p.fail("expected an object")
        val v = p.value()
        p.ws()
        // After the object and any whitespace the cursor must be at the end; for example "{}x"
        // fails here at position 2.
        if (p.i < text.length) p.fail("trailing data")
        @Suppress("UNCHECKED_CAST")
        return v as Map<String, Any?>
    }

    private class Reader(val s: String) {
        var i = 0

        fun fail(msg: String): Nothing = throw IllegalArgumentException("JSON: $msg at $i")
        /**
         * Looks at the current character without moving, and throws at the end of the text, so
         * every look-ahead also stops truncated input.
         */
        fun peek(): Char = if (i < s.length) s[i] else fail("unexpected end")
        fun ws() { while (i < s.length && s[i] in " \t\n\r") i++ }
        fun expect(c: Char) { if (peek() != c) fail("expected '$c'"); i++ }

        fun value(): Any? {
            ws()
            return when (peek()) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> num()
            }
        }

        fun word(w: String, v: Any?): Any? {
            // Only the literal's prefix is checked, so in "truex" true is read and the x then
            // fails where a comma, bracket or end is expected.
            if (!s.startsWith(w, i)) fail("bad literal")
            i += w.length
            return v
        }

        fun obj(): Map<String, Any?> {
            expect('{')
            val out = LinkedHashMap<String, Any?>()
            ws()
            // The empty object is handled before the loop because the loop requires a key; "{,}"
            // and a trailing comma both fail in str().
            if (peek() == '}') { i++; return out }
            while (true) {
                ws()
                val k = str()
                ws(); expect(':')
                // A repeated key overwrites the earlier value but keeps the first key's place in
                // the LinkedHashMap order.
                out[k] = value()
                ws()
                if (peek() == ',') { i++; continue }
                expect('}')
                return out
            }
        }

        fun arr(): List<Any?> {
            expect('[')
            val out = ArrayList<Any?>()
            ws()
            if (peek() == ']') { i++; return out }
            while (true) {
                out.add(value())
                ws()
                if (peek() == ',') { i++; continue }
                expect(']')
                return out
            }
        }

        fun str(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                val c = peek(); i++
                when {
                    c == '"' -> return sb.toString()
                    // JSON requires characters below U+0020 to be escaped, so a raw newline inside
                    // a string is an error.
                    c < ' ' -> fail("control character in string")
                    c != '\\' -> sb.append(c)
                    else -> {
                        val e = peek(); i++
                        when (e) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                // Exactly four hex digits must follow; each escape gives one
                                // UTF-16 char, so a surrogate pair arrives as two escapes appended
                                // as two halves.
                                val h = if (i + 4 <= s.length) s.substring(i, i + 4) else fail("short \\u escape")
                                if (!h.all { it in "0123456789abcdefABCDEF" }) fail("bad \\u escape")
                                sb.append(h.toInt(16).toChar())
                                i += 4
                            }
                            else -> fail("bad escape")
                        }
                    }
                }
            }
        }

        fun num(): Any {
            // NUMBER is matched at the cursor only; for {"a":01} it takes just 0, and the 1 then
            // fails where a comma or closing brace is expected.
            val m = NUMBER.matchAt(s, i) ?: fail("bad value")
            i = m.range.last + 1
            val t = m.value
            // Only a token without a dot or exponent may become a Long; one that overflows, such
            // as 9223372036854775808, falls back to Double, as 1.0 does.
            if (t.none { it == '.' || it == 'e' || it == 'E' }) t.toLongOrNull()?.let { return it }
            return t.toDouble()
        }
    }

    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
