/*
 * Defines a sealed tree of expression nodes: literals and variables are leaves, while list, map,
 * operator, call, attribute and index nodes hold child Expr values, so a `when` over Expr can be
 * checked for exhaustiveness.
 */
package jin.lang

/**
 * Expression AST.  Every variant carries [line], the source line it was parsed from.
 */
sealed class Expr {
    abstract val line: Int

    data class NumLit(override val line: Int, val value: Double) : Expr()
    data class StrLit(override val line: Int, val value: String) : Expr()
    data class BoolLit(override val line: Int, val value: Boolean) : Expr()
    /** The absence marker. */
    class MissingLit(override val line: Int) : Expr()
    data class Var(override val line: Int, val name: String) : Expr()
    data class ListLit(override val line: Int, val items: List<Expr>) : Expr()
    /**
     * Entries are a list of pairs rather than a map, so source order and any duplicate keys are
     * kept.
     */
    data class MapLit(override val line: Int, val entries: List<Pair<String, Expr>>) : Expr()
    data class UnOp(override val line: Int, val op: String, val expr: Expr) : Expr()
    data class BinOp(override val line: Int, val op: String, val left: Expr, val right: Expr) : Expr()
    data class Call(override val line: Int, val callee: Expr, val args: List<Expr>) : Expr()
    data class Attr(override val line: Int, val obj: Expr, val attr: String) : Expr()
    data class Index(override val line: Int, val obj: Expr, val key: Expr) : Expr()
}
