package jin.lang

/**
 * Parses a token list into a list of top-level statements.
 *
 * Grammar reminders (tokens carry INDENT/DEDENT, so blocks use them):
 *   block  := NEWLINE INDENT stmt* DEDENT
 *   stmt   := let | fun | if | while | for | return | break | continue
 *           | exprOrAssign
 *   expr   := or ; or := and ("or" and)* ; and := not ("and" not)*
 *   not    := "not" not | comparison ; comparison := add (cmpOp add)*
 *   add := mul (("+"|"-") mul)*
 *   mul := unary (("*"|"/"|"%") unary)* ; unary := "-" unary | postfix
 *   postfix := primary ( "(" args ")" | "[" expr "]" | "." IDENT )*
 *   primary := literal | IDENT | "(" expr ")" | "[" ... | "{" ...
 */
class Parser(private val tokens: List<Token>) {
    private var pos = 0
    /** Loop depth at the parse point — `break`/`continue` are only legal inside a loop body. */
    private var loopDepth = 0
    /** Function-body depth — `return` is only legal inside a function body. */
    private var funDepth = 0
    /** How deeply statements nest in blocks. Recursive descent walks one Kotlin frame per level,
     *  so a program of 100k nested `if`s would overflow the stack; cap it. */
    private var stmtDepth = 0

    fun parseProgram(): List<Stmt> {
        val stmts = mutableListOf<Stmt>()
        while (!atEnd()) {
            // Stray NEWLINE tokens between top-level statements are skipped so that blank lines
            // produce no statement.
            if (match(TokType.NEWLINE)) continue      // tolerate blank lines at top level
            stmts.add(parseStmt())
        }
        return stmts
    }

    /** NEWLINE INDENT stmt* DEDENT */
    private fun parseBlock(): List<Stmt> {
        val t0 = peek()
        if (t0.type != TokType.NEWLINE) throw ParseError(t0.line, "expected a new line and an indented block")
        advance()
        val t = peek()
        if (t.type != TokType.INDENT) throw ParseError(t.line, "expected an indented block")
        advance()
        val stmts = mutableListOf<Stmt>()
        // The `!atEnd()` test makes a block cut off by EOF fail at the DEDENT expect below instead
        // of looping.
        while (peek().type != TokType.DEDENT && !atEnd()) {
            if (match(TokType.NEWLINE)) continue
            stmts.add(parseStmt())
        }
        expect(TokType.DEDENT, "dedent")
        return stmts
    }

    private fun parseStmt(): Stmt {
        // The check comes before the increment, and the finally below undoes the increment. This
        // keeps stmtDepth equal to the number of parseStmt frames currently open.
        if (stmtDepth >= MAX_STMT_DEPTH) throw ParseError(peek().line, "blocks too deeply nested")
        stmtDepth++
        try { return parseStmtInner() } finally { stmtDepth-- }
    }

    private fun parseStmtInner(): Stmt {
        val t = peek()
        return when (t.type) {
            TokType.LET -> parseLet()
            TokType.FUN -> parseFun()
            TokType.IF -> parseIf()
            TokType.WHILE -> parseWhile()
            TokType.FOR -> parseFor()
            TokType.RETURN -> parseReturn()
            TokType.BREAK -> {
                if (loopDepth == 0) throw ParseError(t.line, "'break' outside a loop")
                advance(); expectNewline(); Stmt.Break(t.line)
            }
            TokType.CONTINUE -> {
                if (loopDepth == 0) throw ParseError(t.line, "'continue' outside a loop")
                advance(); expectNewline(); Stmt.Continue(t.line)
            }
            else -> parseExprOrAssign()
        }
    }

    private fun parseLet(): Stmt {
        val kw = advance()                       // let
        val name = expect(TokType.IDENT, "a variable name")
        expect(TokType.ASSIGN, "'='")
        val value = parseExpr()
        expectNewline()
        return Stmt.Let(kw.line, name.text, value)
    }

    private fun parseFun(): Stmt {
        val kw = advance()                       // fun
        val name = expect(TokType.IDENT, "a function name")
        expect(TokType.LPAREN, "'('")
        val params = mutableListOf<String>()
        if (peek().type != TokType.RPAREN) {
            // a trailing comma before ')' is fine
            do {
                // After a comma, a `)` ends the list, so `(a, b,)` is accepted. A leading `(,)`
                // still fails at the IDENT expect.
                if (peek().type == TokType.RPAREN) break
                val p = expect(TokType.IDENT, "a parameter name")
                // Parameter names must be distinct. The scan is linear, which is fine for short
                // lists.
                if (params.contains(p.text)) throw ParseError(p.line, "duplicate parameter '${p.text}'")
                params.add(p.text)
            } while (match(TokType.COMMA))
        }
        expect(TokType.RPAREN, "')'")
        funDepth++
        val outerLoops = loopDepth
        // If the outer loop depth carried into the body, `while c` around `fun f()` would let a
        // bare `break` in f's body through.
        loopDepth = 0   // a loop around the declaration is not a loop inside the body
        val body = parseBlock()
        // Restore the enclosing loop depth so a `break` after the declaration is still judged by
        // the surrounding loop.
        loopDepth = outerLoops
        funDepth--
        return Stmt.FunDecl(kw.line, name.text, params, body)
    }

    private fun parseIf(): Stmt {
        val kw = advance()                       // if
        val cond = parseExpr()
        val then = parseBlock()
        // `else` is recognised only as the token right after the then-block's DEDENT.
        val els = if (match(TokType.ELSE)) parseBlock() else emptyList()
        return Stmt.If(kw.line, cond, then, els)
    }

    private fun parseWhile(): Stmt {
        val kw = advance()                       // while
        val cond = parseExpr()
        loopDepth++
        val body = parseBlock()
        loopDepth--
        return Stmt.While(kw.line, cond, body)
    }

    private fun parseFor(): Stmt {
        val kw = advance()                       // for
        val v = expect(TokType.IDENT, "a variable name")
        expect(TokType.IN, "'in'")
        val iter = parseExpr()
        loopDepth++
        val body = parseBlock()
        loopDepth--
        return Stmt.For(kw.line, v.text, iter, body)
    }

    private fun parseReturn(): Stmt {
        val kw = advance()                       // return
        // `return` outside a function is a hard error, not a silent statement-end.
        if (funDepth == 0) throw ParseError(kw.line, "'return' outside a function")
        // bare `return` has no value; otherwise a value follows on the same line.
        val value = if (peek().type == TokType.NEWLINE) null else parseExpr()
        expectNewline()
        return Stmt.Return(kw.line, value)
    }

    private fun parseExprOrAssign(): Stmt {
        val start = peek()
        val e = parseExpr()
        if (match(TokType.ASSIGN)) {
            val rhs = parseExpr()
            expectNewline()
            // The left side is parsed as an ordinary expression and only checked as an lvalue
            // here, after the right side. So `a[i].b = x` reuses the postfix parser, and `f() = x`
            // is rejected at this point.
            return Stmt.Assign(start.line, toTarget(e), rhs)
        }
        expectNewline()
        return Stmt.ExprStmt(start.line, e)
    }

    /** Validate that an expression is an lvalue and package it as a Target. */
    private fun toTarget(e: Expr): AssignTarget = when (e) {
        is Expr.Var -> AssignTarget.Name(e.name)
        is Expr.Index -> AssignTarget.Index(e.obj, e.key)
        is Expr.Attr -> AssignTarget.Attr(e.obj, e.attr)
        else -> throw ParseError(e.line, "cannot assign to this")
    }

    // ---------------------------------------------------------------- expressions

    private var exprDepth = 0
    /** Binary-operator chain length in the current expression. Chains are parsed iteratively but
     *  build a left-nested tree that walks recursively at every later stage, so an unbounded chain
     *  is a depth bomb; capping the length keeps that tree shallow. */
    private var chainDepth = 0
    // Recursive descent walks one Kotlin frame per nesting level; without a cap a script of a
    // very few thousand '(' or '-' overflows the JVM stack, and StackOverflowError is an Error,
    // not an Exception.
    private fun parseExpr(): Expr {
        // The same check-then-increment pattern as stmtDepth. exprDepth counts open parseExpr
        // frames, so 200 nested `(` is the most accepted.
        if (exprDepth >= MAX_EXPR_DEPTH) throw ParseError(peek().line, "expression too deeply nested")
        exprDepth++
        // A chain is one spine: `actions[12](1,2)["x"].y[3]` must read all the way down, then
        // start the next. Without resetting, the budget measures the enclosing line instead, and
        // a long script line rejects from left to right. See Parser.chain.
        val savedChain = chainDepth
        // Every nested parseExpr (argument, index, parenthesised group, list item or map value)
        // starts its own chain budget. Only operators and postfixes at one level share a count.
        chainDepth = 0
        // The finally runs on success and on a ParseError alike, so the caller's depth and chain
        // count come back intact. For `f(a + b) + c`, the `+` inside the argument counts against a
        // fresh budget, and the outer count resumes at 1 (the call) before the outer `+` makes it
        // 2.
        try { return parseOr() } finally { exprDepth--; chainDepth = savedChain }
    }

    private fun chain(t: Token) {
        if (++chainDepth > MAX_CHAIN) throw ParseError(t.line, "expression too long")
    }

    /** Limits the parser enforces.
     *  - MAX_EXPR_DEPTH bounds nesting; MAX_CHAIN bounds a flat run at the same level.
     *  - MAX_STMT_DEPTH bounds block nesting. */
    companion object {
        const val MAX_EXPR_DEPTH = 200
        const val MAX_CHAIN = 1000
        const val MAX_STMT_DEPTH = 1000
    }

    private fun parseOr(): Expr {
        var e = parseAnd()
        // `tokens[pos - 1]` is the operator that match just consumed. The loop makes the result
        // left-nested: `a or b or c` is (a or b) or c and counts 2 against MAX_CHAIN.
        while (match(TokType.OR)) { val t = tokens[pos - 1]; chain(t); e = Expr.BinOp(t.line, "or", e, parseAnd()) }
        return e
    }

    private fun parseAnd(): Expr {
        var e = parseNot()
        while (match(TokType.AND)) { val t = tokens[pos - 1]; chain(t); e = Expr.BinOp(t.line, "and", e, parseNot()) }
        return e
    }

    private fun parseNot(): Expr {
        // Every `not` here becomes its own node around the comparison on the right, so the chain
        // is only real once they pile up. Iterative — but chain-counted, so `not not not …` is
        // bounded the same way every other spine is.
        var nots = 0
        var tok: Token? = null
        while (match(TokType.NOT)) { val t = tokens[pos - 1]; if (tok == null) tok = t; chain(t); nots++ }
        var e = parseComparison()
        // All stacked `not`s take the line of the first one. `tok!!` cannot fail because repeat(0)
        // runs nothing when no `not` was read. `not not x` becomes UnOp(not, UnOp(not, x)).
        repeat(nots) { e = Expr.UnOp(tok!!.line, "not", e) }
        return e
    }

    private fun parseComparison(): Expr {
        var e = parseAdd()
        while (true) {
            val t = peek()
            e = when (t.type) {
                // Comparisons chain like arithmetic: `a < b < c` builds (a < b) < c.
                TokType.EQ -> { advance(); chain(t); Expr.BinOp(t.line, "==", e, parseAdd()) }
                TokType.NEQ -> { advance(); chain(t); Expr.BinOp(t.line, "!=", e, parseAdd()) }
                TokType.LT -> { advance(); chain(t); Expr.BinOp(t.line, "<", e, parseAdd()) }
                TokType.LTE -> { advance(); chain(t); Expr.BinOp(t.line, "<=", e, parseAdd()) }
                TokType.GT -> { advance(); chain(t); Expr.BinOp(t.line, ">", e, parseAdd()) }
                TokType.GTE -> { advance(); chain(t); Expr.BinOp(t.line, ">=", e, parseAdd()) }
                else -> return e
            }
        }
    }

    private fun parseAdd(): Expr {
        var e = parseMul()
        while (true) {
            val t = peek()
            e = when (t.type) {
                TokType.PLUS -> { advance(); chain(t); Expr.BinOp(t.line, "+", e, parseMul()) }
                TokType.MINUS -> { advance(); chain(t); Expr.BinOp(t.line, "-", e, parseMul()) }
                else -> return e
            }
        }
    }

    private fun parseMul(): Expr {
        var e = parseUnary()
        while (true) {
            val t = peek()
            e = when (t.type) {
                TokType.STAR -> { advance(); chain(t); Expr.BinOp(t.line, "*", e, parseUnary()) }
                TokType.SLASH -> { advance(); chain(t); Expr.BinOp(t.line, "/", e, parseUnary()) }
                TokType.PERCENT -> { advance(); chain(t); Expr.BinOp(t.line, "%", e, parseUnary()) }
                else -> return e
            }
        }
    }

    private fun parseUnary(): Expr {
        var negs = 0
        var tok: Token? = null
        while (match(TokType.MINUS)) { val t = tokens[pos - 1]; if (tok == null) tok = t; chain(t); negs++ }
        var e = parsePostfix()
        // This is the same scheme as parseNot. `--x` becomes UnOp(-, UnOp(-, x)) with the first
        // `-` token's line, and `tok` is non-null whenever negs > 0.
        repeat(negs) { e = Expr.UnOp(tok!!.line, "-", e) }
        return e
    }

    private fun parsePostfix(): Expr {
        var e = parsePrimary()
        while (true) {
            val t = peek()
            when (t.type) {
                TokType.LPAREN -> {
                    // Each call, index or `.name` adds one link, so `a.b[1](x)` uses 3 of this
                    // expression's budget.
                    chain(t)
                    advance()
                    val args = mutableListOf<Expr>()
                    if (peek().type != TokType.RPAREN) {
                        do {
                            if (peek().type == TokType.RPAREN) break
                            args.add(parseExpr())
                        } while (match(TokType.COMMA))
                    }
                    expect(TokType.RPAREN, "')'")
                    e = Expr.Call(t.line, e, args)
                }
                TokType.LBRACKET -> {
                    chain(t)
                    advance()
                    val idx = parseExpr()
                    expect(TokType.RBRACKET, "']'")
                    e = Expr.Index(t.line, e, idx)
                }
                TokType.DOT -> {
                    chain(t)
                    advance()
                    val name = expect(TokType.IDENT, "a name after '.'")
                    e = Expr.Attr(t.line, e, name.text)
                }
                else -> return e
            }
        }
    }

    private fun parsePrimary(): Expr {
        val t = advance()
        return when (t.type) {
            // Every numeric literal becomes a Double, so `3` and `3.0` produce the same node
            // value.
            TokType.NUMBER -> Expr.NumLit(t.line, t.text.toDouble())
            TokType.STRING -> Expr.StrLit(t.line, t.text)
            TokType.TRUE -> Expr.BoolLit(t.line, true)
            TokType.FALSE -> Expr.BoolLit(t.line, false)
            TokType.MISSING -> Expr.MissingLit(t.line)
            TokType.IDENT -> Expr.Var(t.line, t.text)
            TokType.LPAREN -> {
                val e = parseExpr()
                expect(TokType.RPAREN, "')'")
                e
            }
            TokType.LBRACKET -> {
                val items = mutableListOf<Expr>()
                if (peek().type != TokType.RBRACKET) {
                    do {
                        if (peek().type == TokType.RBRACKET) break
                        items.add(parseExpr())
                    } while (match(TokType.COMMA))
                }
                expect(TokType.RBRACKET, "']'")
                Expr.ListLit(t.line, items)
            }
            TokType.LBRACE -> {
                val entries = mutableListOf<Pair<String, Expr>>()
                if (peek().type != TokType.RBRACE) {
                    // A comma followed by `}` ends the map, so `{a: 1,}` is accepted. Repeated
                    // keys are all kept in `entries` in source order.
                    while (peek().type != TokType.RBRACE) {
                        val k = peek()
                        val keyStr = when (k.type) {
                            // Keys are plain names or string literals. A key's text is used as-is,
                            // and other expressions are rejected.
                            TokType.IDENT, TokType.STRING -> { advance(); k.text }
                            else -> throw ParseError(k.line, "expected a key name in {...}")
                        }
                        expect(TokType.COLON, "':'")
                        entries.add(keyStr to parseExpr())
                        if (!match(TokType.COMMA)) break
                    }
                }
                expect(TokType.RBRACE, "'}'")
                Expr.MapLit(t.line, entries)
            }
            else -> throw ParseError(t.line, "expected an expression but found '${t.text}'")
        }
    }

    // ---------------------------------------------------------------- token plumbing

    private fun peek(): Token = tokens[pos]
    private fun atEnd(): Boolean = peek().type == TokType.EOF
    private fun advance(): Token {
        // This assumes the token list ends in an EOF token. advance never steps past it, so peek()
        // always stays inside the list.
        if (atEnd()) throw ParseError(peek().line, "unexpected end of file")
        return tokens[pos++]
    }

    private fun match(vararg types: TokType): Boolean {
        // A token is consumed only on a hit. On a miss `pos` is left unchanged, so callers can
        // probe for an optional token.
        if (peek().type in types) { advance(); return true }
        return false
    }

    private fun expect(type: TokType, what: String): Token {
        val t = peek()
        if (t.type != type) throw ParseError(t.line, "expected $what but found '${t.text}'")
        return advance()
    }

    private fun expectNewline() {
        val t = peek()
        if (t.type != TokType.NEWLINE) throw ParseError(t.line, "expected a new line but found '${t.text}'")
        advance()
    }
}
