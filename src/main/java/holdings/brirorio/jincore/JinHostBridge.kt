package holdings.brirorio.jincore

/**
 * A native bridge that a Jin WebView can expose to its page. Bridges that drive UI must
 * post to the main thread themselves — `@JavascriptInterface` methods do not run on main.
 */
interface JinHostBridge {
    /** The name the page calls the bridge by. */
    val bridgeName: String

    /** Capabilities this runtime offers; none by default. */
    val capabilities: Set<String>
        get() = emptySet()

    /** Key-value storage for the bridge. */
    fun kvGet(key: String): String?
    fun kvSet(key: String, value: String)

    /** A diagnostic log line. */
    fun log(message: String)
}
