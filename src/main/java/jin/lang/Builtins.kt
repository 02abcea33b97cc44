/*
 * Builds the interpreter's standard library by wrapping Kotlin lambdas and shared builtin objects
 * as JVal.Native values bound into an environment. installBuiltins is the entry point, and each
 * native receives its evaluated arguments plus a source position that is attached to any JinError
 * it raises. The typed extractors put wrong-type errors in one place, tagged with the calling
 * native's name, and JSON work is handed to JinJson.
 */
package jin.lang

/** Registers [fn] as a native function called [name] in [env]. */
private fun installNative(env: Env, name: String, arity: Int, fn: (List<JVal>, Int) -> JVal) {
    env.define(name, JVal.Native(name, arity, fn), 1)
}

/** Typed argument extractors raise a [JinError] at [pos] when the argument has the wrong type. */
private fun argStr(args: List<JVal>, i: Int, pos: Int, fn: String): String =
    args[i].let { if (it is JVal.Str) it.s else throw JinError(pos, "$fn() expects a string argument") }

/**
 * Indexes args directly, so i must be below args.size.
 */
internal fun argNum(args: List<JVal>, i: Int, pos: Int, fn: String): Double =
    args[i].let { if (it is JVal.Num) it.v else throw JinError(pos, "$fn() expects a number argument") }

internal fun wholeNumber(d: Double, pos: Int, fn: String): Long {
    // 3.0 passes and becomes 3, while 2.5 is rejected; NaN is rejected because NaN never equals
    // itself, but infinity passes and toLong clamps it to Long.MAX_VALUE.
    if (d != Math.floor(d)) throw JinError(pos, "$fn() needs whole numbers")
    return d.toLong()
}

/** Defines every built-in native in [env]. */
fun installBuiltins(env: Env, limits: Limits) {
    // ----- prelude -----
    installNative(env, "len", 1) { a, pos ->
        JVal.Num(
            when (val v = a[0]) {
                is JVal.Str -> v.s.length.toDouble()
                is JVal.JList -> v.items.size.toDouble()
                is JVal.JMap -> v.entries.size.toDouble()
                else -> throw JinError(pos, "len() expects a string, list or map")
            }
        )
    }
    installNative(env, "str", 1) { a, _ -> JVal.Str(display(a[0])) }
    // Strings are trimmed before parsing, so " 4.5 " gives 4.5; true and false map to 1 and 0.
    installNative(env, "num", 1) { a, pos ->
        when (val v = a[0]) {
            is JVal.Num -> v
            is JVal.Str -> JVal.Num(v.s.trim().toDoubleOrNull()
                ?: throw JinError(pos, "cannot convert '${v.s}' to a number"))
            is JVal.Bool -> JVal.Num(if (v.b) 1.0 else 0.0)
            else -> throw JinError(pos, "cannot convert ${typeName(v)} to a number")
        }
    }
    installNative(env, "bool", 1, BoolBuiltin)
    installNative(env, "type", 1, TypeBuiltin)
    // range(end) or range(start, end), end exclusive
    installNative(env, "range", -1, RangeBuiltin)
    installNative(env, "push", 2, PushBuiltin)
    installNative(env, "pop", 1, PopBuiltin)
    installNative(env, "keys", 1, KeysBuiltin)
    installNative(env, "has", 2) { a, pos ->
        when (val c = a[0]) {
            is JVal.JList -> JVal.Bool(c.items.any { jEquals(it, a[1]) })
            is JVal.JMap -> {
                // On a map this tests key presence only, never values, and rejects non-string
                // keys.
                val k = a[1] as? JVal.Str ?: throw JinError(pos, "has() on a map needs a string key")
                JVal.Bool(k.s in c.entries)
            }
            is JVal.Str -> JVal.Bool(c.s.contains(argStr(a, 1, pos, "has")))
            else -> throw JinError(pos, "has() expects a list, map or string")
        }
    }
    installNative(env, "split", 2) { a, pos ->
        val s = argStr(a, 0, pos, "split")
        val sep = argStr(a, 1, pos, "split")
        // An empty separator would make Kotlin split around every character with empty ends. Empty
        // fields are otherwise kept, so "a,,b" on "," gives three items.
        if (sep.isEmpty()) throw JinError(pos, "split() separator must not be empty")
        JVal.JList(s.split(sep).map { JVal.Str(it) }.toMutableList())
    }
    installNative(env, "join", 2) { a, pos ->
        val list = a[0] as? JVal.JList ?: throw JinError(pos, "join() expects a list")
        val sep = argStr(a, 1, pos, "join")
        JVal.Str(
            list.items.joinToString(sep) {
                (it as? JVal.Str)?.s ?: throw JinError(pos, "join() needs a list of strings")
            }
        )
    }
    // Kotlin's uppercase and lowercase are locale-invariant, so results do not depend on the host
    // locale.
    installNative(env, "upper", 1) { a, pos -> JVal.Str(argStr(a, 0, pos, "upper").uppercase()) }
    installNative(env, "lower", 1) { a, pos -> JVal.Str(argStr(a, 0, pos, "lower").lowercase()) }
    installNative(env, "trim", 1) { a, pos -> JVal.Str(argStr(a, 0, pos, "trim").trim()) }
    installNative(env, "contains", 2) { a, pos ->
        JVal.Bool(argStr(a, 0, pos, "contains").contains(argStr(a, 1, pos, "contains")))
    }
    installNative(env, "startsWith", 2) { a, pos ->
        JVal.Bool(argStr(a, 0, pos, "startsWith").startsWith(argStr(a, 1, pos, "startsWith")))
    }
    installNative(env, "endsWith", 2) { a, pos ->
        JVal.Bool(argStr(a, 0, pos, "endsWith").endsWith(argStr(a, 1, pos, "endsWith")))
    }
    // Replaces every occurrence of a literal substring, not a regex.
    installNative(env, "replace", 3) { a, pos ->
        JVal.Str(
            argStr(a, 0, pos, "replace").replace(
                argStr(a, 1, pos, "replace"), argStr(a, 2, pos, "replace")
            )
        )
    }
    // ----- JSON -----
    installNative(env, "parseJson", 1) { a, pos -> JinJson.parse(argStr(a, 0, pos, "parseJson")) }
    // The call position is forwarded so stringify can report values it cannot encode at this call
    // site.
    installNative(env, "toJson", 1) { a, pos -> JVal.Str(JinJson.stringify(a[0], pos)) }
}
