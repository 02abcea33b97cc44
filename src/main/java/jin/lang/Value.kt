/*
 * Gives JVal values their shared semantics: structural equality, a type name, truthiness and a
 * display string. Equality and display recurse into lists and maps, so nested values are compared
 * and printed element by element.
 */
package jin.lang

/** Deep structural equality used by `==`. Functions compare by identity. */
fun jEquals(a: JVal, b: JVal): Boolean = when {
    a is JVal.Num && b is JVal.Num -> a.v == b.v
    a is JVal.Str && b is JVal.Str -> a.s == b.s
    a is JVal.Bool && b is JVal.Bool -> a.b == b.b
    a is JVal.Missing && b is JVal.Missing -> true
    a is JVal.JList && b is JVal.JList ->
        a.items.size == b.items.size && a.items.zip(b.items).all { (x, y) -> jEquals(x, y) }
    // Key sets are compared first, so every key in a is also in b and the non-null assertion
    // cannot fail.
    a is JVal.JMap && b is JVal.JMap -> a.entries.keys == b.entries.keys &&
        a.entries.all { (k, v) -> jEquals(v, b.entries[k]!!) }
    a is JVal.Fn && b is JVal.Fn -> a === b
    a is JVal.Native && b is JVal.Native -> a === b
    else -> false
}

fun JVal.typeName(): String = when (this) {
    is JVal.Num -> "number"
    is JVal.Str -> "string"
    is JVal.Bool -> "bool"
    is JVal.JList -> "list"
    is JVal.JMap -> "map"
    is JVal.Fn, is JVal.Native -> "function"
    is JVal.HostObj -> "host"
    is JVal.Missing -> "missing"
}

/**
 * Zero, the empty string, empty lists and maps, and Missing are falsy; Fn, Native and HostObj
 * values are always truthy.
 */
fun JVal.isTruthy(): Boolean = when (this) {
    is JVal.Bool -> b
    is JVal.Num -> v != 0.0
    is JVal.Str -> s.isNotEmpty()
    is JVal.JList -> items.isNotEmpty()
    is JVal.JMap -> entries.isNotEmpty()
    is JVal.Missing -> false
    else -> true
}

/** Human-readable display form of a value. Whole numbers print without a fraction. */
fun JVal.display(): String = when (this) {
    is JVal.Num -> if (v == Math.floor(v) && !v.isInfinite() && Math.abs(v) < 9e15)
        // For example, 3.0 prints "3" and 2.5 prints "2.5", while 1e16 is at or past the 9e15
        // limit and keeps Double's form, "1.0E16".
        v.toLong().toString() else v.toString()
    is JVal.Str -> s
    is JVal.Bool -> if (b) "true" else "false"
    is JVal.JList -> items.joinToString(", ", "[", "]") { it.display() }
    is JVal.JMap -> entries.entries.joinToString(", ", "{", "}") { (key, value) -> "$key: ${value.display()}" }
    is JVal.Fn -> "<function ${name}>"
    is JVal.Native -> "<function ${name}>"
    is JVal.HostObj -> "<host>"
    is JVal.Missing -> "missing"
}
