/*
 * Parses an update script, checks it against a small host allow-list without running it, and can
 * run it in a fresh interpreter on a worker thread under step, call-depth, loop, string,
 * source-size and wall-clock limits. validateScript and runScript share the same front half: a
 * source-length gate, parseProgram, then the sandboxIssues walk over statements, assignment
 * targets and expressions. runScript then wraps the bridge in one GuardedBridgeHost, exposes only
 * log, kvGet and kvSet through the host object, and waits for the worker's result. Parse and
 * runtime failures are turned by plainError into user-facing sentences, and the guard's log lines
 * come back with both successful results and runtime failures.
 */
package holdings.brirorio.jincore

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import jin.lang.AssignTarget
import jin.lang.Env
import jin.lang.Expr
import jin.lang.Interpreter
import jin.lang.JVal
import jin.lang.JinError
import jin.lang.JinLimitError
import jin.lang.LexError
import jin.lang.Lexer
import jin.lang.Limits
import jin.lang.ParseError
import jin.lang.Parser
import jin.lang.Stmt
import jin.lang.display
import jin.lang.installBuiltins

/**
 * The `jin-runtime` API identity.
 */
object JinRuntime {
    /** Contract version. */
    const val API_VERSION = 1
    const val API_NAME = "jin-runtime"
}

/** The only `host` operations update scripts may use. Everything
 *  else on `host.*`, and any other `host` operation (assigning into
 *  it, or indexing like `host[...]`), fails static validation. */
val HOST_ALLOW: Set<String> = setOf("log", "kvGet", "kvSet")

/**
 * Reads argument i as text; any other value, such as a number passed to kvGet, raises a JinError
 * on the caller's line that names the host method.
 */
private fun strArg(args: List<JVal>, i: Int, line: Int, method: String): String =
    (args[i] as? JVal.Str)?.s
        ?: throw JinError(line, "host.$method() needs text as its argument")

/** A fresh `host` host-object, closing over this one run's guard. */
private fun sandboxHostObject(guard: GuardedBridgeHost): JVal.HostObj = JVal.HostObj(
    mapOf(
        "log" to JVal.Native("host.log", 1) { args, _ ->
            guard.log(args[0].display())
            // host.log hands its argument to the guard as display text and gives the script
            // Missing, not a value.
            JVal.Missing
        },
        "kvGet" to JVal.Native("host.kvGet", 1) { args, line ->
            val key = strArg(args, 0, line, "kvGet")
            // A key the guard has no value for comes back to the script as Missing rather than as
            // empty text.
            guard.kvGet(key)?.let { JVal.Str(it) } ?: JVal.Missing
        },
        "kvSet" to JVal.Native("host.kvSet", 2) { args, line ->
            val key = strArg(args, 0, line, "kvSet")
            // The value is stored as its display text, so numbers and other values are converted
            // rather than rejected; only the key has to be text.
            val value = args[1].display()
            guard.kvSet(key, value)
            JVal.Missing
        },
    ),
)

/** Validates the parsed program against the sandbox allow-list:
 *  only `host.log`/`host.kvGet`/`host.kvSet` are usable, and `host` may
 *  never be assigned into or indexed like a container. Returns the
 *  list of human-readable sandbox violations (empty = valid). */
fun sandboxIssues(program: List<Stmt>): List<String> {
    // Issues are collected rather than stopping at the first one, so a single pass finds every
    // violation; runScript shows only the first.
    val issues = mutableListOf<String>()
    for (stmt in program) stmtIssues(issues, stmt)
    return issues
}

private fun isHostExpr(expr: Expr): Boolean = expr is Expr.Var && expr.name == "host"

private fun exprIssues(issues: MutableList<String>, expr: Expr) {
    when (expr) {
        is Expr.Attr -> {
            // Only attribute reads made directly on the variable named host are checked:
            // host.kvGet passes and host.exit adds an issue. The walk still descends into obj.
            if (isHostExpr(expr.obj) && expr.attr !in HOST_ALLOW) {
                issues += "line ${expr.line}: host.${expr.attr} is not something update scripts may use"
            }
            exprIssues(issues, expr.obj)
        }
        is Expr.Index -> {
            // Any index on host is reported whatever the key, so host["log"] is rejected even
            // though log is an allowed name.
            if (isHostExpr(expr.obj)) {
                issues += "line ${expr.line}: reaching into host that way is not allowed"
            }
            exprIssues(issues, expr.obj)
            exprIssues(issues, expr.key)
        }
        is Expr.Call -> { exprIssues(issues, expr.callee); expr.args.forEach { exprIssues(issues, it) } }
        is Expr.BinOp -> { exprIssues(issues, expr.left); exprIssues(issues, expr.right) }
        is Expr.UnOp -> exprIssues(issues, expr.expr)
        is Expr.ListLit -> expr.items.forEach { exprIssues(issues, it) }
        is Expr.MapLit -> expr.entries.forEach { exprIssues(issues, it.second) }
        else -> {}
    }
}

private fun targetIssues(issues: MutableList<String>, target: AssignTarget) {
    when (target) {
        is AssignTarget.Attr -> {
            // Assigning to any attribute of host is rejected, even an allowed one, so host.log = 1
            // fails validation.
            if (isHostExpr(target.obj)) {
                issues += "an update script cannot change host itself"
            }
            exprIssues(issues, target.obj)
        }
        is AssignTarget.Index -> {
            if (isHostExpr(target.obj)) {
                issues += "an update script cannot change host itself"
            }
            exprIssues(issues, target.obj); exprIssues(issues, target.key)
        }
        is AssignTarget.Name -> {}
    }
}

private fun stmtIssues(issues: MutableList<String>, stmt: Stmt) {
    // Statement kinds not matched here add no issues.
    when (stmt) {
        is Stmt.Let -> exprIssues(issues, stmt.value)
        is Stmt.Assign -> { targetIssues(issues, stmt.target); exprIssues(issues, stmt.value) }
        is Stmt.FunDecl -> stmt.body.forEach { stmtIssues(issues, it) }
        is Stmt.If -> {
            exprIssues(issues, stmt.cond)
            stmt.thenBranch.forEach { stmtIssues(issues, it) }
            stmt.elseBranch.forEach { stmtIssues(issues, it) }
        }
        is Stmt.While -> { exprIssues(issues, stmt.cond); stmt.body.forEach { stmtIssues(issues, it) } }
        is Stmt.For -> { exprIssues(issues, stmt.iterable); stmt.body.forEach { stmtIssues(issues, it) } }
        is Stmt.Return -> stmt.value?.let { exprIssues(issues, it) }
        is Stmt.ExprStmt -> exprIssues(issues, stmt.expr)
        else -> {}
    }
}

/**
 * Lexes and then parses; either step can throw LexError or ParseError, which callers pass to
 * plainError.
 */
private fun parseProgram(source: String, file: String): List<Stmt> =
    Parser(Lexer(source, file).tokenize()).parseProgram()

private fun plainError(e: Throwable): String {
    // The message is cut to 300 characters before it is put into the user-facing sentence.
    val raw = (e.message ?: "").take(300)
    return when (e) {
        is LexError -> "That update has a typo on line ${e.line}: $raw"
        is ParseError -> "That update has a typo on line ${e.line}: $raw"
        is JinLimitError -> when {
            // The kind of limit is chosen by matching words in the message; a message with none of
            // these phrases gets the generic fair-share wording.
            raw.contains("step limit") || raw.contains("loop iteration") ->
                "That update ran in a circle and was stopped before it could slow your phone."
            raw.contains("call depth") ->
                "That update called itself too many times and was stopped."
            else -> "That update used more than its fair share and was stopped."
        }
        is JinError -> "Something went wrong in that update on line ${e.line}: $raw"
        is StackOverflowError -> "That update was nested too deep to run safely."
        else -> "That update could not run."
    }
}

/** Parses and sandbox-checks `source`, but never runs it. */
fun validateScript(source: String, name: String = "update.jin", limits: RuntimeLimits = RuntimeLimits()): ValidateResult {
    // Size is checked on character count before lexing, so oversized source never reaches the
    // parser.
    if (source.length > limits.maxSourceChars) return ValidateResult(false, listOf("that update is too big to run safely"))
    val program = try {
        parseProgram(source, name)
    } catch (e: StackOverflowError) {
        return ValidateResult(false, listOf(plainError(e)))
    } catch (e: Exception) {
        return ValidateResult(false, listOf(plainError(e)))
    }
    val issues = sandboxIssues(program)
    // A script is valid only when the walk found no issues at all.
    return if (issues.isEmpty()) ValidateResult(true, emptyList()) else ValidateResult(false, issues)
}

/** Parses, sandbox-checks and runs `source` under `limits`, against a
 *  fresh environment sharing only [bridge]'s allow-listed operations.
 *
 *  The run happens on a daemon worker thread; when it exceeds the
 *  wall-clock limit the future is cancelled and the worker interrupted.
 */
fun runScript(
    source: String,
    bridge: JinHostBridge,
    name: String = "update.jin",
    limits: RuntimeLimits = RuntimeLimits(),
): RunResult {
    // This is the same size gate as validateScript, but with its own sentence-case message.
    if (source.length > limits.maxSourceChars) {
        return RunResult(false, null, "That update is too big to run safely.", emptyList())
    }
    val program: List<Stmt> = try {
        parseProgram(source, name)
    } catch (e: StackOverflowError) {
        return RunResult(false, null, plainError(e), emptyList())
    } catch (e: Exception) {
        return RunResult(false, null, plainError(e), emptyList())
    }
    val issues = sandboxIssues(program)
    // The script is never run when any violation exists, and the empty log reflects that nothing
    // executed.
    if (issues.isNotEmpty()) return RunResult(false, null, issues.first(), emptyList())

    // A new guard is made for each run, and its logs are what every later result on this path
    // reports.
    val guard = GuardedBridgeHost(bridge, limits)
    // Maps the public RuntimeLimits onto the interpreter's Limits; maxStringChars becomes
    // maxStringLength.
    val internalLimits = Limits(
        maxSteps = limits.maxSteps,
        maxCallDepth = limits.maxCallDepth,
        maxLoopIterations = limits.maxLoopIterations,
        maxStringLength = limits.maxStringChars,
        maxSourceLength = limits.maxSourceChars,
    )

    // A daemon thread does not keep the process alive, even if a worker outlives its cancellation.
    val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "jin-runtime").apply { isDaemon = true }
    }
    try {
        // The environment, builtins and host object are built inside the worker, so each run
        // starts from fresh state with host as its only link to the bridge.
        val future: Future<JVal> = executor.submit(Callable {
            val env = Env()
            installBuiltins(env, internalLimits)
            env.define("host", sandboxHostObject(guard), 1)
            Interpreter(internalLimits).runProgram(program, env)
        })
        val result: JVal = try {
            // Blocks the calling thread for at most maxWallMs.
            future.get(limits.maxWallMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // cancel(true) interrupts the worker, and the log lines gathered so far are still
            // returned.
            future.cancel(true)
            return RunResult(
                ok = false,
                value = null,
                error = "That update took too long and was stopped before it could slow your phone.",
                log = guard.logs.toList(),
            )
        } catch (e: Exception) {
            // The script's own failure arrives wrapped; report the underlying cause.
            val cause = e.cause ?: e
            // ExecutionException carries the worker's throwable as its cause, for example a
            // JinLimitError, so that cause is what plainError classifies; an exception without a
            // cause is reported as it is.
            return RunResult(false, null, plainError(cause), guard.logs.toList())
        }
        // On success the program's final value is returned as its display text.
        return RunResult(true, result.display(), null, guard.logs.toList())
    } finally {
        // Runs on every return path, timeout included, so each call's executor is shut down.
        executor.shutdownNow()
    }
}
