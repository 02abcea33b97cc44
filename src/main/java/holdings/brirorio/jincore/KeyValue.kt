/*
 * Declares a string-to-string store with lookup, key listing, writing and removal.
 */
package holdings.brirorio.jincore

/** Minimal key-value surface. */
interface KeyValue {
    fun get(key: String): String?
    fun keys(): Set<String>
    fun put(key: String, value: String)
    fun remove(key: String)
}
