/*
 * Represents parsed statements as a sealed hierarchy; every variant records its source line, and
 * blocks are held as lists of nested statements, so exhaustive when-matching covers all kinds.
 */
package jin.lang

sealed class Stmt { abstract val line: Int
  data class Let(override val line: Int, val name: String, val value: Expr) : Stmt()
  data class Assign(override val line: Int, val target: AssignTarget, val value: Expr) : Stmt()
  data class FunDecl(override val line: Int, val name: String, val params: List<String>, val body: List<Stmt>) : Stmt()
  data class If(override val line: Int, val cond: Expr, val thenBranch: List<Stmt>, val elseBranch: List<Stmt>) : Stmt()
  data class While(override val line: Int, val cond: Expr, val body: List<Stmt>) : Stmt()
  data class For(override val line: Int, val varName: String, val iterable: Expr, val body: List<Stmt>) : Stmt()
  /**
   * Being plain classes rather than data classes, two Break or Continue nodes compare equal only
   * if they are the same instance.
   */
  class Break(override val line: Int) : Stmt()
  class Continue(override val line: Int) : Stmt()
  /**
   * A null value stands for a bare return with no expression.
   */
  data class Return(override val line: Int, val value: Expr?) : Stmt()
  data class ExprStmt(override val line: Int, val expr: Expr) : Stmt() }
