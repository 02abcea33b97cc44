/*
 * Exposes a HostApi to jin scripts as a record of native functions, each stored under a bare key
 * with a fixed arity. The readFile, fetch, kvGet and kvSet calls check their first argument is a
 * string before reaching the host, while values given to log or kvSet are converted with display.
 */
package jin.lang

/**
 * Returns the string in argument i, or throws a JinError at pos that names the host function when
 * the argument is any other JVal kind.
 */
private fun strArg(args: List<JVal>, i: Int, pos: Int, name: String): String {
    val arg = args[i]
    if (arg !is JVal.Str) throw JinError(pos, "host.$name() expects a string argument")
    return arg.s
}

/**
 * Pairs the bare record key with a Native whose name has a "host." prefix, so native("fetch", 1)
 * maps "fetch" to a Native named "host.fetch".
 */
private fun native(name: String, arity: Int, fn: (List<JVal>, Int) -> JVal): Pair<String, JVal.Native> =
    name to JVal.Native("host.$name", arity, fn)

/**
 * Build the jin `host` record from a [HostApi] implementation.
 *
 * Lookups that return `null` yield `Missing`; `log` and `kvSet` always return `Missing`.
 */
fun hostObject(host: HostApi): JVal.HostObj = JVal.HostObj(
    mapOf(
        native("log", 1) { args, _ -> host.log(display(args[0])); JVal.Missing },
        native("readFile", 1) { args, pos -> host.readFile(strArg(args, 0, pos, "readFile"))?.let { JVal.Str(it) } ?: JVal.Missing },
        native("fetch", 1) { args, pos -> host.fetch(strArg(args, 0, pos, "fetch"))?.let { JVal.Str(it) } ?: JVal.Missing },
        native("kvGet", 1) { args, pos -> host.kvGet(strArg(args, 0, pos, "kvGet"))?.let { JVal.Str(it) } ?: JVal.Missing },
        native("kvSet", 2) { args, pos -> host.kvSet(strArg(args, 0, pos, "kvSet"), display(args[1])); JVal.Missing },
    )
)
