package holdings.brirorio.jincore

/** The hive's one JSON writer: compact, members in the map's own order ([stringifyOrdered]) or sorted ([canon]). */
object HiveCanon {
    /** [s] as a whole JSON string literal, quotes included, escaped as JavaScript's JSON.stringify does. */
    fun escape(s: String): String {
        val sb = StringBuilder(s.length + 2).append('"')
        for (ch in s) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (ch < ' ') sb.append("\\u%04x".format(ch.code)) else sb.append(ch)
            }
        }
        return sb.append('"').toString()
    }

    /** Compact JSON with object members in iteration order, recursively. */
    fun stringifyOrdered(v: Any?): String = StringBuilder().also { write(it, v, false) }.toString()

    /** Compact JSON with object keys sorted at every depth: the signed form. */
    fun canon(v: Any?): String = StringBuilder().also { write(it, v, true) }.toString()

    private fun write(sb: StringBuilder, v: Any?, sorted: Boolean) {
        when (v) {
            null -> sb.append("null")
            is String -> sb.append(escape(v))
            is Boolean -> sb.append(v)
            is Int, is Long, is Short, is Byte -> sb.append(v)
            is Double, is Float -> sb.append(number(v.toDouble()))
            is Map<*, *> -> {
                val entries = v.entries.map { (k, x) -> (k as? String ?: throw IllegalArgumentException("JSON keys must be strings")) to x }
                sb.append('{')
                (if (sorted) entries.sortedBy { it.first } else entries).forEachIndexed { i, (k, x) ->
                    if (i > 0) sb.append(',')
                    sb.append(escape(k)).append(':')
                    write(sb, x, sorted)
                }
                sb.append('}')
            }
            is Iterable<*> -> array(sb, v.toList(), sorted)
            is Array<*> -> array(sb, v.toList(), sorted)
            else -> throw IllegalArgumentException("not a JSON value: ${v.javaClass.name}")
        }
    }

    private fun array(sb: StringBuilder, items: List<Any?>, sorted: Boolean) {
        sb.append('[')
        items.forEachIndexed { i, x -> if (i > 0) sb.append(','); write(sb, x, sorted) }
        sb.append(']')
    }

    private fun number(d: Double): String {
        require(!d.isNaN() && !d.isInfinite()) { "JSON has no NaN or Infinity" }
        return if (d == Math.rint(d) && Math.abs(d) < 1e15) d.toLong().toString() else d.toString()
    }
}
