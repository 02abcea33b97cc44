package jin.lang

/**
 * Entry point for Jin scripts. Stateless: given a source string, a host, and limits,
 * it parses, runs, or calls a backend's handle() and hands back plain data.
 */
object Jin {

    /** Outcome of [eval], as plain values. */
    data class EvalResult(
        val ok: Boolean,
        val value: String?,
        val error: String?,
    )

    /** Result of parsing source into an AST — validation only. */
    data class Issue(val line: Int, val message: String)
    data class ParseResult(val ok: Boolean, val issues: List<Issue>)

    /**
     * Parse a Jin script. AST-only: never builds a host, never runs.
     * Syntax / lex errors come back as a single structured [Issue] with its line;
     * a clean parse has no issues.
     */
    fun parse(source: String, name: String = "main.jin"): ParseResult =
        if (source.length > Limits().maxSourceLength) {
            /**
             * Checked against the default Limits since parse takes none; oversized source is never
             * lexed.
             */
            ParseResult(false, listOf(Issue(1, "source too large")))
        } else {
            try {
                Parser(Lexer(source, name).tokenize()).parseProgram()
                ParseResult(true, emptyList())
            } catch (e: LexError) {
                ParseResult(false, listOf(Issue(e.line, e.message ?: "lex error")))
            } catch (e: ParseError) {
                ParseResult(false, listOf(Issue(e.line, e.message ?: "parse error")))
            } catch (e: Exception) {
                ParseResult(false, listOf(Issue(1, e.message ?: "parse failed")))
            } catch (e: StackOverflowError) {
                // StackOverflowError is an Error, not an Exception, so deep nesting escapes the
                // catch above and needs its own.
                ParseResult(false, listOf(Issue(1, "expression too deep to parse")))
            }
        }

    /** Parse + run a script, returning its result as a display string. */
    fun eval(source: String, host: HostApi, name: String = "main.jin", limits: Limits = Limits()): EvalResult = try {
        val (program, global) = prepare(source, name, host, limits)
        val v = Interpreter(limits).runProgram(program, global)
        EvalResult(true, display(v), null)
    } catch (e: LexError) {
        EvalResult(false, null, e.message)
    } catch (e: ParseError) {
        EvalResult(false, null, e.message)
    } catch (e: JinError) {
        EvalResult(false, null, e.message)
    } catch (e: JinLimitError) {
        EvalResult(false, null, e.message)
    } catch (e: Exception) {
        EvalResult(false, null, "internal error: ${e.message}")
    } catch (e: StackOverflowError) {
        EvalResult(false, null, "expression too deep to evaluate")
    }

    /** HTTP response built from a backend's handle() result. */
    data class HttpResponse(val status: Int = 200, val contentType: String = "application/json", val body: String = "")

    /** Result of invoking a backend's handle() — plain data, HTTP ↔ Jin data only. */
    data class CallResult(val ok: Boolean, val response: HttpResponse, val error: String?)

    /**
     * The backend call. Parse the backend, run it to register its top-level functions,
     * then call its `handle(method, path, query, body)` with plain request data, and map
     * the returned value to an [HttpResponse]. Any failure becomes a 500 text response
     * carrying the (truncated) error message.
     */
    fun callHandle(
        source: String,
        method: String,
        path: String,
        query: Map<String, String>,
        body: String,
        host: HostApi,
        name: String = "server.jin",
        limits: Limits = Limits(),
    ): CallResult {
        return try {
            val (program, global) = prepare(source, name, host, limits)
            val interpreter = Interpreter(limits)
            interpreter.runProgram(program, global)            // defines top-level fns, incl. handle()
            // A global named handle that is not a script function is reported the same as no
            // handle; the return leaves callHandle directly with the 500 result.
            val handle = global.getIfPresent("handle") as? JVal.Fn
                ?: return fail("backend has no handle() function")
            // Argument order is method, path, query, body; query values all become strings, in the
            // query map's iteration order.
            val args = listOf(
                JVal.Str(method), JVal.Str(path),
                JVal.JMap(query.mapValuesTo(LinkedHashMap()) { (_, v) -> JVal.Str(v) }),
                JVal.Str(body),
            )
            val result = interpreter.callFunction(handle, args, 1)
            CallResult(true, toResponse(result), null)
        } catch (e: LexError) { fail(e.message ?: "syntax error") }
          catch (e: ParseError) { fail(e.message ?: "syntax error") }
          catch (e: JinError) { fail(e.message ?: "runtime error") }
          catch (e: JinLimitError) { fail(e.message ?: "limit exceeded") }
          catch (e: Exception) { fail("internal error: ${e.message}") }
          catch (e: StackOverflowError) { fail("expression too deep to evaluate") }
    }

    private fun fail(msg: String): CallResult {
        // Capped at 500 characters; the same text goes in both the body and the error.
        val truncatedMsg = msg.take(500)
        return CallResult(
            false,
            HttpResponse(500, "text/plain", "backend error: " + truncatedMsg),
            truncatedMsg,
        )
    }

    /**
     * Parse + set up the sandbox (globals: builtins and `host`). Returns the parsed program
     * and its global env so callers can either [Interpreter.runProgram] it (eval) or
     * pull a specific function out of the env and [Interpreter.callFunction] it (call).
     */
    private fun prepare(source: String, name: String, host: HostApi, limits: Limits): Pair<List<Stmt>, Env> {
        // Thrown as a JinError, which callers catch like any runtime error.
        if (source.length > limits.maxSourceLength) throw JinError(1, "source too large")
        val program = Parser(Lexer(source, name).tokenize()).parseProgram()
        val global = Env()
        installBuiltins(global, limits)
        global.define("host", hostObject(host), 1)
        return program to global
    }

    /** Map a `handle()` return value to an HTTP response. */
    private fun toResponse(v: JVal): HttpResponse = when {
        // A map with neither status nor body is not a response object and falls through to plain
        // text.
        v is JVal.JMap && ("status" in v.entries || "body" in v.entries) -> {
            // Fractions truncate, and non-positive or non-number statuses become 200; for example,
            // 404.9 gives 404 and 0 gives 200.
            val status = (v.entries["status"] as? JVal.Num)?.v?.toInt()?.takeIf { it > 0 } ?: 200
            val body = v.entries["body"]?.let { display(it) } ?: ""
            // An empty or non-string contentType falls back to JSON, unlike bare values, which are
            // sent as text/plain.
            val ct = (v.entries["contentType"] as? JVal.Str)?.s?.takeIf { it.isNotEmpty() } ?: "application/json"
            HttpResponse(status, ct, body)
        }
        // Strings are sent raw, not passed through display.
        v is JVal.Str -> HttpResponse(200, "text/plain", v.s)
        v is JVal.Missing -> HttpResponse(200, "text/plain", "")
        else -> HttpResponse(200, "text/plain", display(v))
    }

}
