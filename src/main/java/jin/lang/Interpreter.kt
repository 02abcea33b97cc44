/*
 * Evaluates a parsed program by walking `Stmt` and `Expr` trees against chained `Env` scopes and
 * produces `JVal` results. `runProgram` drives `exec` for each statement, and `exec` calls `eval`
 * for expressions, which in turn reaches `evalBinOp`, `evalIndex` and `callFunction`. Return,
 * break and continue travel as thrown signals, which function calls and loops catch. One instance
 * keeps a step counter and a call depth, both checked against `limits`. Faults surface as
 * `JinError` or `JinLimitError` carrying the source line.
 */
package jin.lang

import kotlin.math.floor

/**
 * Tree-walking interpreter. Every statement and expression evaluation
 * counts against [limits], as do loop iterations, call depth and string sizes.
 */
class Interpreter(val limits: Limits = Limits()) {
    /**
     * Raised on entry to `callFunction` and lowered in its `finally`, so a return signal or an
     * error unwinding the stack still restores it.
     */
    private var callDepth = 0
    /**
     * Nothing shown here resets this counter, so repeated `runProgram` calls on one instance share
     * a single step budget.
     */
    private var steps = 0L

    /** Spends one step; called at every statement/expression evaluation. */
    private fun bump(line: Int) {
        // With maxSteps 3, the fourth evaluation throws; each nested expression costs its own
        // step, so `1 + 2` spends three.
        steps++
        if (steps > limits.maxSteps) {
            throw JinLimitError(line, "step limit exceeded (infinite loop?)")
        }
    }

    /** Runs a program; returns the value of the last statement that produced one. */
    fun runProgram(program: List<Stmt>, env: Env): JVal {
        // Stays Missing when no statement yields a value, for example a program made only of lets
        // and assignments.
        var last: JVal = JVal.Missing
        for (s in program) {
            val r = exec(s, env)
            // Null results from lets, assignments and declarations are skipped. An if or loop that
            // yields Missing still overwrites `last`.
            if (r != null) last = r
        }
        return last
    }

    /** Calls [fn] with [args]. */
    fun callFunction(fn: JVal.Fn, args: List<JVal>, line: Int): JVal {
        if (args.size != fn.params.size) {
            throw JinError(line, "${fn.name}() takes ${fn.params.size} argument(s) (got ${args.size})")
        }
        // The counter is incremented before the comparison, so with maxCallDepth 2 the third
        // nested call throws. It is decremented by hand here because the `finally` below has not
        // been entered yet.
        if (++callDepth > limits.maxCallDepth) {
            callDepth--
            throw JinLimitError(line, "call depth exceeded (runaway recursion?)")
        }
        return try {
            // Parameters live in a child of the closure's scope and not the caller's, so bodies
            // see variables from where the function was declared.
            val env = Env(fn.closure)
            for ((i, p) in fn.params.withIndex()) env.define(p, args[i], line)
            runProgram(fn.body, env)
            // The body's last value is discarded, so only an explicit return produces a result.
            JVal.Missing // a function that never returns a value yields Missing
        } catch (r: ReturnSignal) {
            // Only `ReturnSignal` is caught here, so a break or continue outside any loop escapes
            // through the call.
            r.value
        } finally {
            callDepth--
        }
    }

    /** Executes one statement; returns its value for expressions, ifs and loops, else null. */
    private fun exec(s: Stmt, env: Env): JVal? {
        bump(s.line)
        return when (s) {
            is Stmt.Let -> {
                env.define(s.name, eval(s.value, env), s.line)
                null
            }

            is Stmt.Assign -> {
                assign(s.target, eval(s.value, env), env, s.line)
                null
            }

            is Stmt.FunDecl -> {
                // The `Fn` captures `env`, and the name is then defined in that same env, so the
                // body can call itself recursively.
                env.define(s.name, JVal.Fn(s.name, s.params, s.body, env), s.line)
                null
            }

            is Stmt.If -> {
                // Branches run directly in `env` and not in a child scope, so a let inside a
                // branch stays defined afterwards.
                if (isTruthy(eval(s.cond, env))) runProgram(s.thenBranch, env)
                else runProgram(s.elseBranch, env)
            }

            is Stmt.While -> {
                var count = 0L
                var last: JVal = JVal.Missing
                // The condition is evaluated in the outer env. Each pass gets a fresh child `Env`,
                // so lets in the body do not carry over between passes.
                while (isTruthy(eval(s.cond, env))) {
                    // The count is checked before the body runs: with a limit of 2, the third
                    // truthy condition throws.
                    if (++count > limits.maxLoopIterations) {
                        throw JinLimitError(s.line, "loop iteration limit exceeded")
                    }
                    try {
                        last = runProgram(s.body, Env(env))
                    } catch (_: BreakSignal) {
                        break
                    } catch (_: ContinueSignal) {
                    }
                }
                last
            }

            is Stmt.For -> {
                var count = 0L
                // The iterable is evaluated once, before the first pass.
                val items = iterableItems(eval(s.iterable, env), s.line)
                var last: JVal = JVal.Missing
                for (item in items) {
                    if (++count > limits.maxLoopIterations) {
                        throw JinLimitError(s.line, "loop iteration limit exceeded")
                    }
                    // The loop variable is written into the enclosing env, so after the loop it
                    // still holds the last item.
                    env.defineOrSet(s.varName, item)
                    try {
                        last = runProgram(s.body, Env(env))
                    } catch (_: BreakSignal) {
                        break
                    } catch (_: ContinueSignal) {
                    }
                }
                last
            }

            is Stmt.Return ->
                throw ReturnSignal(s.value?.let { eval(it, env) } ?: JVal.Missing)

            is Stmt.Break -> throw BreakSignal()
            is Stmt.Continue -> throw ContinueSignal()

            is Stmt.ExprStmt -> eval(s.expr, env)
        }
    }

    private fun iterableItems(v: JVal, line: Int): List<JVal> = when (v) {
        is JVal.JList -> v.items.toList()   // a snapshot: the body may push to or pop from the list
        is JVal.Str -> v.s.map { JVal.Str(it.toString()) }
        is JVal.JMap -> v.entries.keys.map { JVal.Str(it) }
        else -> throw JinError(line, "cannot iterate over ${typeName(v)}")
    }

    private fun assign(target: AssignTarget, value: JVal, env: Env, line: Int) {
        when (target) {
            is AssignTarget.Name -> env.set(target.name, value, line)
            is AssignTarget.Index -> {
                // The object is evaluated before the key.
                val obj = eval(target.obj, env)
                val key = eval(target.key, env)
                when (obj) {
                    is JVal.JList -> {
                        val i = intIndex(key, line)
                        // Unlike a read, an out-of-range write is an error, so a list cannot grow
                        // by index assignment.
                        if (i < 0 || i >= obj.items.size) {
                            throw JinError(line, "list index out of range")
                        }
                        obj.items[i] = value
                    }
                    is JVal.JMap -> {
                        if (key !is JVal.Str) throw JinError(line, "map keys are strings")
                        // Adds a new key or replaces the value of an existing one.
                        obj.entries[key.s] = value
                    }
                    else -> throw JinError(line, "cannot assign into ${typeName(obj)}")
                }
            }
            is AssignTarget.Attr -> {
                val obj = eval(target.obj, env)
                if (obj !is JVal.JMap) {
                    throw JinError(line, "cannot set '${target.attr}' on ${typeName(obj)}")
                }
                // `m.x = v` has the same effect as `m["x"] = v`.
                obj.entries[target.attr] = value
            }
        }
    }

    // ---------- expressions ----------

    private fun eval(e: Expr, env: Env): JVal {
        bump(e.line)
        return when (e) {
            is Expr.NumLit -> JVal.Num(e.value)
            is Expr.StrLit -> JVal.Str(e.value)
            is Expr.BoolLit -> JVal.Bool(e.value)
            is Expr.MissingLit -> JVal.Missing
            is Expr.Var -> env.get(e.name, e.line)

            is Expr.BinOp -> when (e.op) {
                "and" -> { // short-circuit
                    val l = eval(e.left, env)
                    // Yields the operand value itself rather than a Bool: a falsy left side is
                    // returned, otherwise the right side's value.
                    if (!isTruthy(l)) l else eval(e.right, env)
                }
                "or" -> {
                    val l = eval(e.left, env)
                    if (isTruthy(l)) l else eval(e.right, env)
                }
                else -> evalBinOp(e.op, eval(e.left, env), eval(e.right, env), e.line)
            }

            is Expr.UnOp -> {
                val v = eval(e.expr, env)
                when (e.op) {
                    "-" -> {
                        if (v !is JVal.Num) throw JinError(e.line, "cannot negate ${typeName(v)}")
                        JVal.Num(-v.v)
                    }
                    "not" -> JVal.Bool(!isTruthy(v))
                    else -> throw JinError(e.line, "unknown operator '${e.op}'")
                }
            }

            is Expr.Call -> {
                val callee = eval(e.callee, env)
                // The callee is evaluated first, then the arguments left to right, all before the
                // arity check.
                val args = e.args.map { eval(it, env) }
                when (callee) {
                    is JVal.Fn -> callFunction(callee, args, e.line)
                    is JVal.Native -> {
                        // A negative arity marks a native that accepts any number of arguments.
                        if (callee.arity >= 0 && args.size != callee.arity) {
                            throw JinError(
                                e.line,
                                "${callee.name}() takes ${callee.arity} argument(s) (got ${args.size})",
                            )
                        }
                        callee.fn(args, e.line)
                    }
                    else -> throw JinError(e.line, "${typeName(callee)} is not callable")
                }
            }

            is Expr.Index -> evalIndex(eval(e.obj, env), eval(e.key, env), e.line)

            is Expr.Attr -> {
                val obj = eval(e.obj, env)
                // Reading an attribute of Missing yields Missing, so a chain like `a.b.c` over
                // absent map keys gives Missing instead of failing. A host object must provide the
                // method.
                when (obj) {
                    is JVal.JMap -> obj.entries[e.attr] ?: JVal.Missing
                    is JVal.HostObj ->
                        obj.methods[e.attr]
                            ?: throw JinError(e.line, "host has no method '${e.attr}'")
                    is JVal.Missing -> JVal.Missing
                    else -> throw JinError(e.line, "cannot read '${e.attr}' of ${typeName(obj)}")
                }
            }

            is Expr.ListLit -> JVal.JList(e.items.map { eval(it, env) }.toMutableList())
            is Expr.MapLit -> JVal.JMap(
                linkedMapOf<String, JVal>().also { m ->
                    for ((k, expr) in e.entries) m[k] = eval(expr, env)
                },
            )
        }
    }

    private fun evalBinOp(op: String, l: JVal, r: JVal, line: Int): JVal = when (op) {
        "+" -> when {
            l is JVal.Num && r is JVal.Num -> JVal.Num(l.v + r.v)
            // The concatenation is built first and then rejected if it exceeds `maxStringLength`.
            l is JVal.Str && r is JVal.Str -> capped(l.s + r.s, line)
            else -> throw JinError(line, "cannot add ${typeName(l)} and ${typeName(r)}")
        }
        "-" -> {
            val (a, b) = numPair(l, r, line, "subtract")
            JVal.Num(a - b)
        }
        "*" -> when {
            l is JVal.Num && r is JVal.Num -> JVal.Num(l.v * r.v)
            l is JVal.Str && r is JVal.Num -> repeatStr(l.s, r.v, line)
            // Either order repeats: `3 * "ab"` and `"ab" * 3` both give `"ababab"`.
            l is JVal.Num && r is JVal.Str -> repeatStr(r.s, l.v, line)
            else -> throw JinError(line, "cannot multiply ${typeName(l)} and ${typeName(r)}")
        }
        "/" -> {
            val (a, b) = numPair(l, r, line, "divide")
            // Checked explicitly because `Double` division would silently produce Infinity or NaN.
            if (b == 0.0) throw JinError(line, "cannot divide by zero")
            JVal.Num(a / b)
        }
        "%" -> {
            val (a, b) = numPair(l, r, line, "take remainder of")
            if (b == 0.0) throw JinError(line, "cannot take remainder of zero")
            // Kotlin's `%` takes the sign of the dividend: `-7 % 3` is -1.
            JVal.Num(a % b)
        }
        "==" -> JVal.Bool(jEquals(l, r))
        "!=" -> JVal.Bool(!jEquals(l, r))
        "<", "<=", ">", ">=" -> {
            val c = comparePair(l, r, line)
            JVal.Bool(
                when (op) {
                    "<" -> c < 0
                    "<=" -> c <= 0
                    ">" -> c > 0
                    else -> c >= 0
                },
            )
        }
        else -> throw JinError(line, "unknown operator '$op'")
    }

    private fun numPair(l: JVal, r: JVal, line: Int, verb: String): Pair<Double, Double> {
        if (l is JVal.Num && r is JVal.Num) return l.v to r.v
        throw JinError(line, "cannot $verb ${typeName(l)} and ${typeName(r)}")
    }

    private fun comparePair(l: JVal, r: JVal, line: Int): Int = when {
        // `Double.compareTo` is a total order: -0.0 sorts below 0.0, and NaN sorts above every
        // other value.
        l is JVal.Num && r is JVal.Num -> l.v.compareTo(r.v)
        // Strings compare by UTF-16 code units, so `"B" < "a"`.
        l is JVal.Str && r is JVal.Str -> l.s.compareTo(r.s)
        else -> throw JinError(line, "cannot compare ${typeName(l)} and ${typeName(r)}")
    }

    private fun intIndex(key: JVal, line: Int): Int {
        if (key !is JVal.Num) throw JinError(line, "list index must be a number")
        // Rejects 2.5, and also NaN, since `floor(NaN)` never equals NaN. Infinity passes this
        // check and is handled on the next line.
        if (key.v != floor(key.v)) throw JinError(line, "list index must be a whole number")
        // A huge value such as 1e20 maps to -1, so reads yield Missing and writes report out of
        // range. Negative indices never count from the end.
        if (key.v > Int.MAX_VALUE || key.v < Int.MIN_VALUE) return -1 // out of range, not garbage
        return key.v.toInt()
    }

    private fun evalIndex(obj: JVal, key: JVal, line: Int): JVal = when (obj) {
        is JVal.JList -> {
            val i = intIndex(key, line)
            // Out-of-range reads yield Missing instead of raising an error.
            if (i < 0 || i >= obj.items.size) JVal.Missing else obj.items[i]
        }
        is JVal.JMap -> {
            if (key !is JVal.Str) throw JinError(line, "map keys are strings")
            obj.entries[key.s] ?: JVal.Missing
        }
        is JVal.Str -> {
            val i = intIndex(key, line)
            if (i < 0 || i >= obj.s.length) JVal.Missing else JVal.Str(obj.s[i].toString())
        }
        else -> throw JinError(line, "cannot index ${typeName(obj)}")
    }

    private fun repeatStr(s: String, times: Double, line: Int): JVal {
        // NaN fails the floor comparison and is rejected here.
        if (times != floor(times) || times < 0) {
            throw JinError(line, "string repeat count must be a whole number of 0 or more")
        }
        // Capping `times` first keeps `toLong` and the product below within range. With
        // maxStringLength 10, `"abc" * 4` needs 12 characters and throws. An empty string may be
        // repeated up to the cap.
        if (times > limits.maxStringLength) throw JinError(line, "string too long")
        val n = times.toLong()
        if (s.length.toLong() * n > limits.maxStringLength) throw JinError(line, "string too long")
        return JVal.Str(s.repeat(n.toInt()))
    }

    private fun capped(s: String, line: Int): JVal {
        // Checks a string that is already built, so the cap limits what the program keeps but not
        // the memory the concatenation briefly uses.
        if (s.length > limits.maxStringLength) throw JinError(line, "string too long")
        return JVal.Str(s)
    }
}
