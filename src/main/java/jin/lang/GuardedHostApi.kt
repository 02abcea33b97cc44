package jin.lang

import java.net.HttpURLConnection
import java.net.URL

/**
 * A HostApi with fail-closed surfaces:
 *
 *   - readFile: delegates to an injected file loader (default: deny all)
 *   - fetch: rejects non-HTTP schemes and any host outside a fixed allow list;
 *     returns the body of 2xx responses only, capped in length; follows no redirect
 *   - log: delegates to an optional injected sink (default: discard)
 *   - kv_get/kv_set: reads/writes the map passed in
 */
class GuardedHostApi(
    private val logger: ((String) -> Unit)? = null,
    /** path → file contents (null = deny all reads). */
    private val fileReader: ((String) -> String?)? = null,
    /** KV store injected by the runtime. */
    private val kv: MutableMap<String, String> = mutableMapOf(),
) : HostApi {

    override fun log(msg: String) { logger?.invoke(msg) }

    override fun readFile(path: String): String? =
        // if the file loader is absent or returns null, no file
        fileReader?.invoke(path)

    override fun kvGet(key: String): String? = kv[key]
    override fun kvSet(key: String, value: String) { kv[key] = value }

    override fun fetch(url: String): String? {
        // only http/https; reject ssh://, file://, etc. before doing any IO
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        try {
            // Lowercased because host names are case-insensitive; the allow-list check is an exact
            // string match, so subdomains are not admitted.
            val host = URL(url).host.lowercase()
            // only hosts on this allow list may be fetched
            val whitelist = setOf("127.0.0.1", "localhost", "court.example")
            if (host !in whitelist) return null
            return try {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 10_000
                    instanceFollowRedirects = false   // a redirect could leave the allow list
                }
                // Any non-2xx response, including 3xx since redirects are not followed, yields
                // null; the body is cut to 1,048,576 characters, not bytes.
                if (connection.responseCode !in 200..299) null
                else connection.inputStream.bufferedReader().use { it.readText().take(1_048_576) }
            } catch (e: Exception) {
                // Connection, timeout and read failures all map to null, matching the HostApi
                // contract.
                null
            }
        } catch (e: Exception) {
            // A URL that URL() cannot parse also yields null.
            return null
        }
    }
}
