/*
 * Keeps key-value pairs in a plain map, a fresh one unless a map is passed in.
 */
package holdings.brirorio.jincore

/** In-memory [KeyValue] store. */
class MapKeyValue(private val m: MutableMap<String, String> = mutableMapOf()) : KeyValue {
    override fun get(key: String) = m[key]
    override fun put(key: String, value: String) {
        m[key] = value
    }
    override fun remove(key: String) {
        m.remove(key)
    }
    /**
     * Returns a copy, so later puts or removes do not change it.
     */
    override fun keys(): Set<String> = m.keys.toSet()
}
