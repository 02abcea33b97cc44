/*
 * Checks the Jin script runtime. validateScript and sandboxIssues refuse any host use outside the
 * allowed calls, with line-numbered messages. runScript runs a script through a JinHostBridge:
 * MapJinHostBridge records key-value writes and log lines, and NamespacedBridge prefixes keys.
 * RuntimeLimits caps loops, recursion, source size, key-value use, logging and wall time, and each
 * failure is reported in plain words.
 */
package holdings.brirorio.jincore

import jin.lang.Lexer
import jin.lang.Parser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class JinRuntimeTest {
    @Test
    fun validateScriptChecksTheSandbox() {
        // host.log and host.kvSet pass validation.
        assertEquals(ValidateResult(true, emptyList()), validateScript("host.log(\"hi\")\nhost.kvSet(\"a\", 1)\n"))
        assertEquals(
            listOf("line 2: host.readFile is not something update scripts may use"),
            validateScript("let a = 1\nhost.readFile(\"/etc/passwd\")\n").issues,
        )
        // Indexing host with a computed key is refused, whatever the key.
        assertEquals(listOf("line 1: reaching into host that way is not allowed"), validateScript("host[\"log\"](\"x\")\n").issues)
        // Assigning to host is refused, in either form, with no line prefix.
        assertEquals(listOf("an update script cannot change host itself"), validateScript("host.log = 1\n").issues)
        assertEquals(listOf("an update script cannot change host itself"), validateScript("host[\"log\"] = 1\n").issues)
        // 100,001 characters exceeds the default source size.
        assertEquals(listOf("that update is too big to run safely"), validateScript("x".repeat(100_001)).issues)
        assertTrue(validateScript("let a = (\n").issues.single().startsWith("That update has a typo on line 2"))
    }

    @Test
    fun sandboxIssuesWalksNestedCode() {
        // A call nested in a function, an if and a list literal is still found, with its own line.
        val program = Parser(Lexer("fun f()\n  if 1\n    return [host.fetch(\"u\")]\n", "update.jin").tokenize()).parseProgram()
        assertEquals(listOf("line 3: host.fetch is not something update scripts may use"), sandboxIssues(program))
    }

    @Test
    fun runScriptThroughABridge() {
        val b = MapJinHostBridge()
        // kvSet stores 1 + 1 as the string "2", and the value of the last expression is the
        // result.
        val r = runScript("host.log(\"hello\")\nhost.kvSet(\"count\", 1 + 1)\nhost.kvGet(\"count\")\n", b)
        assertEquals(RunResult(true, "2", null, listOf("hello")), r)
        assertEquals(mapOf("count" to "2"), b.store)
        assertEquals(listOf("hello"), b.logSink)
    }

    @Test
    fun namespacedBridgeScopesKeys() {
        val inner = MapJinHostBridge()
        // The namespace " Shop " is trimmed and lowercased, so the key lands under "shop:" and a
        // bridge made with "shop" reads it.
        assertTrue(runScript("host.kvSet(\"k\", \"v\")\n", NamespacedBridge(inner, " Shop ")).ok)
        assertEquals(mapOf("shop:k" to "v"), inner.store)
        assertEquals("v", runScript("host.kvGet(\"k\")\n", NamespacedBridge(inner, "shop")).value)
        // Path characters in a namespace are refused when the bridge is built.
        val e = assertThrows(IllegalArgumentException::class.java) { NamespacedBridge(inner, "../x") }
        assertEquals("namespace must be letters, digits, - or _", e.message)
    }

    @Test
    fun runScriptReportsFailuresInPlainWords() {
        val b = MapJinHostBridge()
        val circle = "That update ran in a circle and was stopped before it could slow your phone."
        // Log lines written before the failure are still returned.
        assertEquals(RunResult(false, null, circle, listOf("x")), runScript("host.log(\"x\")\nwhile true\n  1\n", b))
        // range(100) passes maxLoopIterations of 5.
        assertEquals(circle, runScript("for i in range(100)\n  i\n", b, limits = RuntimeLimits(maxLoopIterations = 5)).error)
        assertEquals("That update called itself too many times and was stopped.", runScript("fun f()\n  f()\nf()\n", b).error)
        assertTrue(runScript("let a = 1\nlet b = \"\n", b).error!!.startsWith("That update has a typo on line 2"))
        // runScript refuses sandbox breaks with the same message as the validator.
        assertEquals("line 1: host.readFile is not something update scripts may use", runScript("host.readFile(\"a\")\n", b).error)
        assertTrue(runScript("1 / 0\n", b).error!!.startsWith("Something went wrong in that update on line 1"))
        // A limit of 0 refuses even one character; this message ends in a full stop, unlike
        // validateScript's.
        assertEquals("That update is too big to run safely.", runScript("1", b, limits = RuntimeLimits(maxSourceChars = 0)).error)
    }

    @Test
    fun guardHoldsTheRunToItsCeilings() {
        val fair = "That update used more than its fair share and was stopped."
        val b = MapJinHostBridge()
        val limits = RuntimeLimits(maxKvKeyChars = 3, maxKvValueChars = 3, maxKvWritesPerRun = 2, maxLogLines = 2, maxLogLineChars = 4)
        // The key "long" has 4 characters against a limit of 3.
        assertEquals(fair, runScript("host.kvSet(\"long\", 1)\n", b, limits = limits).error)
        assertEquals(fair, runScript("host.kvSet(\"k\", \"long\")\n", b, limits = limits).error)
        // The third write exceeds two writes per run; the first two writes are kept, leaving k as
        // "1".
        assertEquals(fair, runScript("for i in range(3)\n  host.kvSet(\"k\", i)\n", b, limits = limits).error)
        assertEquals(mapOf("k" to "1"), b.store)
        // Written straight into the map, around the guard.
        b.store["long"] = "x"
        val r = runScript("host.log(\"abcdefg\")\nhost.log(2)\nhost.log(3)\nhost.kvGet(\"long\")\n", b, limits = limits)
        // The first log line is cut to 4 characters and the third is dropped without failing the
        // run. kvGet on the over-long key gives "missing".
        assertEquals(RunResult(true, "missing", null, listOf("abcd", "2")), r)
        assertEquals(listOf("abcd", "2"), b.logSink)
    }

    @Test
    fun wallClockLimitStopsTheWait() {
        // Steps are unlimited and the loop cap is high, so only the 20 ms wall limit can stop the
        // loop.
        val limits = RuntimeLimits(maxWallMs = 20, maxSteps = Long.MAX_VALUE, maxLoopIterations = 3_000_000)
        val r = runScript("let i = 0\nwhile true\n  i = i + 1\n", MapJinHostBridge(), limits = limits)
        assertEquals("That update took too long and was stopped before it could slow your phone.", r.error)
    }
}
