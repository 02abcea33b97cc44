/*
 * Describes the three kinds of target an assignment can write to: a bare name, an element selected
 * by a key expression, or a named attribute.
 */
package jin.lang

// ── Statements ────────────────────────────────────────────────────────────────
sealed class AssignTarget {
    data class Name(val name: String) : AssignTarget()
    data class Index(val obj: Expr, val key: Expr) : AssignTarget()
    data class Attr(val obj: Expr, val attr: String) : AssignTarget()
}
