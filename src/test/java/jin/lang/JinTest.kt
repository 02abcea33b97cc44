/*
 * Drives the Jin interpreter through eval and parse, through callHandle for an HTTP-style handle()
 * function, and through JinJson and GuardedHostApi, the host that scripts reach as host. Results
 * are compared as whole values, so the ok flag, the rendered value and the error message, with its
 * "line N:" prefix, must all match.
 */
package jin.lang

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JinTest {
    private fun run(src: String, limits: Limits = Limits()) = Jin.eval(src, GuardedHostApi(), limits = limits)

    @Test
    fun evalRunsAScript() {
        val src = """
            # totals the words
            fun total(words)
              let n = 0

              for w in words   # comment after code
                if len(w) > 3
                  n = n + len(w)
                else
                  n = n - 1
              return n
            let xs = [
              "alpha", "be",
              "gamma\t",
            ]
            let m = {name: "a\"b", "k": 2.5}
            [total(xs), m.name, -m["k"], len(xs) == 3, not missing, 7 % 4]
        """.trimIndent()
        // In total(xs), "alpha" adds 5, "be" (not over 3) subtracts 1 and "gamma\t" adds 6, the
        // tab included, giving 10; missing is falsy, so not missing is true, and 7 % 4 is 3.
        assertEquals(Jin.EvalResult(true, "[10, a\"b, -2.5, true, true, 3]", null), run(src))
        // A script's value is its last expression, rendered as text; an empty script renders as
        // missing.
        assertEquals(Jin.EvalResult(true, "30", null), run("let x = 1 + 2\nx * 10"))
        assertEquals(Jin.EvalResult(true, "missing", null), run(""))
        // A loop body's let and fun are new on every pass; assignments still reach the outer n.
        val loops = "let n = 0\nfor x in [1, 2, 3]\n  let y = x * 2\n  n = n + y\nlet i = 0\n" +
            "while i < 2\n  fun f()\n    return i\n  i = i + 1\n  n = n + f()\nn"
        // The for loop adds 2 + 4 + 6 = 12; in the while loop, f reads i when it is called, after
        // the increment, so it adds 1 and then 2, and n ends at 15.
        assertEquals(Jin.EvalResult(true, "15", null), run(loops))
        // The loop visits only the two elements present when it started, not those pushed during
        // it.
        assertEquals("[1, 2, 1, 2]", run("let xs = [1, 2]\nfor x in xs\n  push(xs, x)\nxs").value)
        assertEquals(Jin.EvalResult(false, null, "line 1: cannot divide by zero"), run("1 / 0"))
    }

    @Test
    fun parseChecksSyntaxWithoutRunning() {
        assertEquals(Jin.ParseResult(true, emptyList()), Jin.parse("if x\n  1\nelse\n  2\n"))
        assertEquals(
            Jin.ParseResult(false, listOf(Jin.Issue(1, "line 1: expected an expression but found 'end of line'"))),
            Jin.parse("let y = 1 +\n"),
        )
        assertEquals(listOf(Jin.Issue(1, "source too large")), Jin.parse("x".repeat(100_001)).issues)
        // A function's body is outside any loop around its declaration.
        assertEquals("line 3: 'break' outside a loop", Jin.parse("while true\n  fun f()\n    break\n").issues.single().message)
    }

    @Test
    fun lexErrorsCarryTheirLine() {
        val cases = mapOf(
            "let a = 1\nlet b = \"oops\n" to "line 2: unterminated string",
            "if a\n    1\n  2\n" to "line 3: inconsistent indentation",
            "let a = 1\n\nlet b = a ! 2\n" to "line 3: unexpected character '!'",
            "let s = \"\\q\"\n" to "line 1: unknown escape '\\q' in string",
            "if a\n\t1\n" to "line 2: use spaces, not tabs, to indent",
            "let xs = [1,\n2\n" to "line 3: a bracket is never closed",
        )
        for ((src, msg) in cases) {
            val issue = Jin.parse(src).issues.single()
            // Each lex error must be the only issue, must name the same line in its message and in
            // its line field, and must come back unchanged as eval's error.
            assertEquals(src, msg, issue.message)
            assertEquals(src, msg.substringAfter("line ").substringBefore(":").toInt(), issue.line)
            assertEquals(src, Jin.EvalResult(false, null, msg), run(src))
        }
    }

    @Test
    fun limitsStopRunawayScripts() {
        // Each limit reports the line that was running when it tripped: the loop body, the
        // recursive call, and "ab" * 6, which is twelve characters against a cap of 10.
        assertEquals("line 2: step limit exceeded (infinite loop?)", run("while true\n  1\n").error)
        assertEquals(
            "line 2: loop iteration limit exceeded",
            run("let i = 0\nwhile i < 100\n  i = i + 1\n", Limits(maxLoopIterations = 10)).error,
        )
        assertEquals("line 2: call depth exceeded (runaway recursion?)", run("fun f(n)\n  return f(n + 1)\nf(0)\n").error)
        assertEquals("line 1: string too long", run("\"ab\" * 6", Limits(maxStringLength = 10)).error)
    }

    @Test
    fun callHandleAnswersAsHttp() {
        val src = "fun handle(method, path, query, body)\n" +
            "  if path == \"/x\"\n    return {status: 404, body: \"nope\", contentType: \"text/plain\"}\n" +
            "  return method + \" \" + query.who + \" \" + body\n"
        // A returned map sets status, content type and body; a plain string becomes a 200
        // text/plain response; query arrives as a map read by field.
        val call = { path: String -> Jin.callHandle(src, "GET", path, mapOf("who" to "ann"), "hi", GuardedHostApi()) }
        assertEquals(Jin.CallResult(true, Jin.HttpResponse(404, "text/plain", "nope"), null), call("/x"))
        assertEquals(Jin.HttpResponse(200, "text/plain", "GET ann hi"), call("/").response)
        assertEquals(
            Jin.CallResult(false, Jin.HttpResponse(500, "text/plain", "backend error: backend has no handle() function"),
                "backend has no handle() function"),
            Jin.callHandle("1\n", "GET", "/", emptyMap(), "", GuardedHostApi()),
        )
    }

    @Test
    fun jsonRoundTripsAndRefuses() {
        val json = """{"a":[1,2.5,true,null,-3e2],"b":"q\"\\\n\u0001é","c":{}}"""
        // Turns the JSON text into a quoted literal that the script can embed.
        val lit = JinJson.stringify(JVal.Str(json), 1)
        assertEquals(
            """{"a":[1,2.5,true,null,-300],"b":"q\"\\\u000a\u0001é","c":{}}""",
            run("toJson(parseJson($lit))").value,
        )
        assertEquals("[x, 3]", run("let v = parseJson(\"[\\\"x\\\"]\")\npush(v, 3)\nv").value)
        // A trailing comma, a leading zero, a missing colon, a cut literal, an open string, two
        // values and empty input all give Missing rather than an exception.
        for (bad in listOf("{", "[1,]", "01", "{\"a\" 1}", "nul", "\"x", "1 2", "")) {
            assertEquals(bad, JVal.Missing, JinJson.parse(bad))
        }
        assertEquals("line 3: toJson() cannot write a function", run("fun f()\n  1\ntoJson([f])").error)
        // 1e400 overflows to Infinity, which toJson refuses, as it refuses functions.
        assertEquals("line 1: toJson() cannot write Infinity", run("toJson(parseJson(\"1e400\"))").error)
    }

    @Test
    fun builtinObjectsKeepTheirChecks() {
        // range is half-open, so (2, 5) gives 2, 3, 4; a function is truthy, pop takes the last
        // element, and the type of a map literal is map.
        assertEquals("[2, 3, 4]", run("range(2, 5)").value)
        assertEquals("line 1: range() end is before start", run("range(5, 2)").error)
        assertEquals("line 1: range() too large", run("range(2000000)").error)
        assertEquals("line 1: range() takes 1 or 2 arguments (got 3)", run("range(1, 2, 3)").error)
        assertEquals("line 1: range() needs whole numbers", run("range(1.5)").error)
        assertEquals("true", run("fun g()\n  1\nbool(g)\n").value)
        assertEquals("[3, [1, 2], [a], map]", run("let xs = [1, 2, 3]\n[pop(xs), xs, keys({a: 1}), type({})]").value)
        assertEquals("[9, 2]", run("let xs = [1, 2]\nxs[0] = 9\nxs").value)
    }

    @Test
    fun guardedHostApiFailsClosed() {
        val logged = mutableListOf<String>()
        val kv = mutableMapOf<String, String>()
        val host = GuardedHostApi(logger = { logged += it }, kv = kv)
        val src = "host.log(\"hi\")\nhost.kvSet(\"k\", 5)\n" +
            "[host.readFile(\"a\"), host.fetch(\"file:///etc/passwd\"), host.fetch(\"http://example.org/\"), host.kvGet(\"k\")]\n"
        // log goes to logger and kvSet to kv, which stores the number as the string "5"; reading a
        // file with no fileReader, a file: URL and a host off the list all give missing rather
        // than an error.
        assertEquals(Jin.EvalResult(true, "[missing, missing, missing, 5]", null), Jin.eval(src, host))
        assertEquals(listOf("hi"), logged)
        assertEquals(mapOf("k" to "5"), kv)
        assertEquals("text", Jin.eval("host.readFile(\"a\")", GuardedHostApi(fileReader = { "text" })).value)
        assertFalse(Jin.eval("host.readFile(1)", host).ok)
        assertTrue(Jin.eval("host.nothing", host).error!!.endsWith("host has no method 'nothing'"))

        // An allowed host's redirect to a host off the list is not followed.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val port = server.address.port
        server.createContext("/") { ex ->
            if (ex.requestURI.path == "/go") ex.responseHeaders.add("Location", "http://api.example:$port/in")
            val body = "inside".toByteArray()
            ex.sendResponseHeaders(if (ex.requestURI.path == "/go") 302 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            assertEquals("inside", host.fetch("http://127.0.0.1:$port/in"))
            // The loopback host is allowed, but its redirect is not followed, so fetch returns
            // null.
            assertNull(host.fetch("http://127.0.0.1:$port/go"))
        } finally {
            server.stop(0)
        }
    }
}
