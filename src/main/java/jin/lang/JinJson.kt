/*
 * Converts between JSON text and Jin values. parse runs a recursive Reader and turns any
 * RuntimeException, or anything but whitespace after the value, into JVal.Missing rather than an
 * error. stringify walks the value with write and quote: missing, Booleans, finite numbers,
 * strings, lists and maps are written, and every other value raises JinError at the given line.
 */
package jin.lang

/**
 * JSON to and from Jin values: objects are maps (key order kept), arrays are lists,
 * `null` is missing. Text that is not JSON parses to missing.
 */
object JinJson {
    /**
     * The JSON number grammar: optional minus, no leading zeros, optional fraction and exponent.
     */
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

    fun parse(text: String): JVal = try {
        val r = Reader(text)
        // Reader indexes s directly, so text cut off mid-value throws
        // StringIndexOutOfBoundsException, which the catch below handles like every other
        // RuntimeException.
        val v = r.value()
        r.ws()
        // Only whitespace may follow the value; "1 2" gives missing.
        if (r.i == text.length) v else JVal.Missing
    } catch (_: RuntimeException) {
        JVal.Missing
    }

    /** JSON text of [value]; functions, host objects and non-finite numbers raise a [JinError] at [line]. */
    fun stringify(value: JVal, line: Int): String = StringBuilder().also { write(it, value, line) }.toString()

    private fun write(b: StringBuilder, v: JVal, line: Int) {
        when (v) {
            is JVal.Missing -> b.append("null")
            is JVal.Bool -> b.append(v.b)
            is JVal.Num -> if (v.v.isFinite()) b.append(display(v)) else throw JinError(line, "toJson() cannot write ${display(v)}")
            is JVal.Str -> quote(b, v.s)
            is JVal.JList -> {
                b.append('[')
                v.items.forEachIndexed { k, x -> if (k > 0) b.append(','); write(b, x, line) }
                b.append(']')
            }
            is JVal.JMap -> {
                b.append('{')
                // Entries come out in the map's iteration order, compact, with each key quoted
                // like a string.
                v.entries.entries.forEachIndexed { k, (key, x) -> if (k > 0) b.append(','); quote(b, key); b.append(':'); write(b, x, line) }
                b.append('}')
            }
            else -> throw JinError(line, "toJson() cannot write a ${typeName(v)}")
        }
    }

    private fun quote(b: StringBuilder, s: String) {
        b.append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> b.append('\\').append(c)
            c < ' ' -> b.append("\\u%04x".format(c.code))
            else -> b.append(c)
        }
        b.append('"')
    }

    /** Recursive-descent reader; any malformed input throws a RuntimeException. */
    private class Reader(val s: String) {
        var i = 0

        fun ws() { while (i < s.length && s[i] in " \t\r\n") i++ }

        fun value(): JVal {
            ws()
            return when (s[i]) {
                '{' -> JVal.JMap(LinkedHashMap<String, JVal>().also { m ->
                    i++; ws()
                    // The do-while reads one key and value, then more('}') consumes a comma and
                    // loops or consumes the brace and stops; a trailing comma fails because str()
                    // then finds '}' instead of a quote.
                    if (s[i] == '}') i++ else do { ws(); val k = str(); ws(); eat(':'); m[k] = value() } while (more('}'))
                })
                '[' -> JVal.JList(ArrayList<JVal>().also { l ->
                    i++; ws()
                    if (s[i] == ']') i++ else do { l.add(value()) } while (more(']'))
                })
                '"' -> JVal.Str(str())
                't' -> word("true", JVal.Bool(true))
                'f' -> word("false", JVal.Bool(false))
                'n' -> word("null", JVal.Missing)
                else -> {
                    val m = NUMBER.matchAt(s, i) ?: throw IllegalArgumentException("not JSON")
                    i = m.range.last + 1
                    // Every number becomes a Double, so integers above 2^53 lose precision.
                    JVal.Num(m.value.toDouble())
                }
            }
        }

        /** After an element: true on ',', false on [close]. */
        private fun more(close: Char): Boolean {
            ws()
            // The cursor moves past the character even when it is rejected; the throw abandons the
            // whole parse anyway.
            val c = s[i++]
            if (c == close) return false
            if (c != ',') throw IllegalArgumentException("not JSON")
            return true
        }

        private fun eat(c: Char) { if (s[i++] != c) throw IllegalArgumentException("not JSON") }

        private fun word(w: String, v: JVal): JVal {
            if (!s.startsWith(w, i)) throw IllegalArgumentException("not JSON")
            i += w.length
            return v
        }

        private fun str(): String {
            eat('"')
            val b = StringBuilder()
            while (true) {
                // An unclosed string runs off the end and throws from s[i++], which parse turns
                // into missing.
                val c = s[i++]
                when {
                    c == '"' -> return b.toString()
                    c < ' ' -> throw IllegalArgumentException("not JSON")
                    c != '\\' -> b.append(c)
                    else -> when (val e = s[i++]) {
                        'n' -> b.append('\n')
                        't' -> b.append('\t')
                        'r' -> b.append('\r')
                        'b' -> b.append('\b')
                        'f' -> b.append('\u000c')
                        '"', '\\', '/' -> b.append(e)
                        'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> throw IllegalArgumentException("not JSON")
                    }
                }
            }
        }
    }
}
