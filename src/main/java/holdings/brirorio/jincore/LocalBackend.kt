package holdings.brirorio.jincore

import java.net.HttpURLConnection
import java.net.URL

/** Local-first backend routing.
 *  The phone tries a same-machine daemon first; only when none is reachable does
 *  it fall back to the hosted box.
 *
 *  Local: 127.0.0.1:18080-18083.
 *
 *  Local requests use 2s, hosted ones 10s. */
object LocalBackend {
    const val BOX_BASE = "https://api.example"
    /** Ports scanned, in order, for a local daemon. */
    val LOCAL_PORTS = listOf(18080, 18081, 18082, 18083)
    const val LOCAL_TIMEOUT_MS = 2000
    const val BOX_TIMEOUT_MS = 10000
    const val PING_PATH = "/v1/court/ping"

    /** Build the ordered URL list for this path: local-first (when available),
     *  then the hosted box. */
    fun urlsFor(path: String, localPort: Int?): List<String> {
        // "ping" and "/ping" both become "/ping".
        val p = if (path.startsWith("/")) path else "/$path"
        val out = ArrayList<String>(2)
        // The local URL goes first so fetch tries it before the box.
        if (localPort != null) out.add("http://127.0.0.1:$localPort$p")
        out.add(BOX_BASE + p)
        return out
    }

    /** One-shot probe — first local port to answer /ping wins. */
    fun probeLocal(): Int? {
        for (port in LOCAL_PORTS) {
            try {
                val conn = URL("http://127.0.0.1:${port}${PING_PATH}").openConnection() as HttpURLConnection
                try {
                    // The worst case is 500 ms connect plus 500 ms read per port, about 4s across
                    // all four ports.
                    conn.connectTimeout = 500; conn.readTimeout = 500
                    conn.requestMethod = "GET"
                    val code = conn.responseCode
                    // Any other status moves on to the next port.
                    if (code == 200) return port
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {}
        }
        return null
    }

    /** Simple GET against the first URL that responds (local → box). 2s local, 10s
     *  hosted. Returns the body or null. */
    fun fetch(path: String, localPort: Int? = probeLocal()): String? {
        for (url in urlsFor(path, localPort)) {
            val timeout = if (url.contains("127.0.0.1")) LOCAL_TIMEOUT_MS else BOX_TIMEOUT_MS
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = timeout
                    conn.readTimeout = timeout
                    conn.requestMethod = "GET"
                    conn.instanceFollowRedirects = true
                    val code = conn.responseCode
                    // Any other status falls through to the next URL; after the box, the result is
                    // null.
                    if (code == 200) {
                        return conn.inputStream.bufferedReader().readText()
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) { /* try next */ }
        }
        return null
    }

    /** True when a local daemon is reachable. */
    fun isLocalAvailable(): Boolean = probeLocal() != null
}
