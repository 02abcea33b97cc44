package holdings.brirorio.jincore

/**
 * Default bridge: kv in a Map, logging into a list.
 */
class MapJinHostBridge(
    override val bridgeName: String = "map",
    val store: MutableMap<String, String> = mutableMapOf(),
    val logSink: MutableList<String> = mutableListOf(),
) : JinHostBridge {
    /**
     * Messages go to the caller-supplied list, so a test can read them back.
     */
    override fun log(message: String) {
        logSink += message
    }
    override fun kvGet(key: String): String? = store[key]
    /**
     * Overwrites any earlier value for the key.
     */
    override fun kvSet(key: String, value: String) {
        store[key] = value
    }
}
