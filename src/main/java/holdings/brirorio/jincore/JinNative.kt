package holdings.brirorio.jincore

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

/**
 * The native-engine endpoint contract: the Court allowlist check, the learned direct-base
 * record, the bounded copy and the download helper.
 *
 * Downloads are bounded by a byte cap and a wall-clock deadline.
 */
object JinNative {

    /** 200 MB hard cap + the wall-clock deadline (downloads > 200 MB refused). */
    const val MAX_DOWNLOAD_BYTES: Long = 200L * 1024 * 1024
    const val DOWNLOAD_DEADLINE_MS: Long = 600_000L

    /** Why a download yielded no file. */
    enum class Copy { OK, OVER_CAP, DEADLINE }

    /** The last download's failure cause (per-thread), or null. */
    fun lastDownloadFailure(): Copy? = lastFailure.get()

    private val lastFailure = ThreadLocal<Copy>()

    /** Fallback Court bases, tried after the learned direct base. */
    private val FALLBACKS = emptyList<String>()

    /** THE allowlist check: https-only on both sides, the same host as [court]
     *  (CASE-INSENSITIVE), no userinfo, and the default port. */
    fun isCourtUrl(url: String?, court: String = "https://court.example"): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val u = URI(url.trim())
            val c = URI(court.trim())
            val host = u.host
            val courtHost = c.host
            u.scheme == "https" && c.scheme == "https" && host != null && courtHost != null &&
                host.equals(courtHost, ignoreCase = true) && u.rawUserInfo == null &&
                (u.port == -1 || u.port == 443)
        } catch (_: Exception) {
            false
        }
    }

    /** The stored direct base if it passes [isCourtUrl], else null. */
    fun directBase(ctx: Context): String? {
        val raw = prefs(ctx).getString(KEY_DIRECT, null)?.trim() ?: return null
        return if (isCourtUrl(raw)) raw else null
    }

    /**
     * Record the learned direct base. `null` or a base that fails [isCourtUrl] is ignored.
     */
    fun learn(ctx: Context, base: String?) {
        val raw = base?.trim()?.trimEnd('/') ?: return
        if (!isCourtUrl(raw)) return
        prefs(ctx).edit().putString(KEY_DIRECT, raw).apply()
    }

    /** Ingest a heartbeat response: its `directBase` + `peers` hint.
     *  Unparseable bodies are ignored. */
    fun learnFromHeartbeat(ctx: Context, body: String) {
        try {
            val root = JSONObject(body)
            learn(ctx, root.optString("directBase", null))
            // The peers array is kept verbatim.
            root.optJSONArray("peers")?.let { peers ->
                prefs(ctx).edit().putString(KEY_PEERS, peers.toString()).apply()
            }
        } catch (_: Exception) {}
    }

    /**
     * The ordered API-base chain: the learned direct base, then every allowlisted
     * fallback, then the primary Court.
     */
    fun bases(ctx: Context): List<String> {
        val list = ArrayList<String>()
        directBase(ctx)?.let { list.add(it) }
        for (f in FALLBACKS) if (isCourtUrl(f) && f !in list) list.add(f)
        val primary = "https://court.example".trimEnd('/')
        if (primary !in list) list.add(primary)
        return list
    }

    /** A GET across the chain: the first 200 is returned with its base, and a
     *  non-primary base that answered 200 is learned as the direct base. Otherwise the
     *  last response seen is returned with a null base. */
    fun get(ctx: Context, path: String): Triple<Int, String, String?> {
        val p = if (path.startsWith("/")) path else "/$path"
        val primary = "https://court.example".trimEnd('/')
        var last: Pair<Int, String> = 0 to ""
        for (base in bases(ctx)) {
            try {
                val r = fetch(base + p)
                last = r
                if (r.first == 200) {
                    if (base != primary) learn(ctx, base)
                    return Triple(r.first, r.second, base)
                }
            } catch (_: Exception) {}
        }
        return Triple(last.first, last.second, null)
    }

    /** The byte cap for a download with a listed size: the size plus 10% (at least 1 MB),
     *  never above [MAX_DOWNLOAD_BYTES]; unknown or non-positive sizes get the hard cap. */
    fun capFor(listedSize: Long?): Long =
        if (listedSize != null && listedSize > 0L) {
            minOf(MAX_DOWNLOAD_BYTES, listedSize + maxOf(1_048_576L, listedSize / 10))
        } else {
            MAX_DOWNLOAD_BYTES
        }

    /**
     * The shared bounded copy: ACTUALLY-READ bytes over [max] stops with
     * OVER_CAP; the wall-clock [deadlineAt] is checked before every read.
     * [now] is injectable so tests exercise the deadline path deterministically.
     */
    fun copyBounded(
        input: InputStream, output: OutputStream, max: Long, deadlineAt: Long,
        now: () -> Long = System::currentTimeMillis,
    ): Copy {
        val buf = ByteArray(65536)
        var total = 0L
        while (true) {
            if (now() > deadlineAt) return Copy.DEADLINE
            val n = input.read(buf)
            if (n < 0) return Copy.OK
            total += n
            if (total > max) return Copy.OVER_CAP
            output.write(buf, 0, n)
        }
    }

    /** The plain bounded copy: true = fit within [max], false = too large. */
    fun copyCapped(input: InputStream, output: OutputStream, max: Long): Boolean =
        copyBounded(input, output, max, Long.MAX_VALUE) == Copy.OK

    /**
     * Downloads to [out]. Tries [absoluteUrl] if it passes [isCourtUrl], then
     * [pathFallback] against the whole [bases] chain; every URL is allowlist-checked
     * before connecting. The wall-clock deadline covers the entire attempt sequence.
     * Over-cap (declared or actually-read) → that URL's file is deleted and the next URL
     * is tried. Returns the URL that succeeded, or null on failure with the cause in
     * [lastDownloadFailure].
     */
    fun download(
        ctx: Context, absoluteUrl: String, pathFallback: String, out: File,
        maxBytes: Long = MAX_DOWNLOAD_BYTES, deadlineMs: Long = DOWNLOAD_DEADLINE_MS,
    ): String? {
        lastFailure.set(null)
        val deadline = System.currentTimeMillis() + deadlineMs
        val p = if (pathFallback.startsWith("/")) pathFallback else "/$pathFallback"
        // The absolute URL first, then the path against every base; duplicates are skipped.
        val urls = ArrayList<String>()
        if (isCourtUrl(absoluteUrl)) urls.add(absoluteUrl)
        for (base in bases(ctx)) {
            val u = base + p
            if (u !in urls && isCourtUrl(u)) urls.add(u)
        }
        var overCap = false
        for (url in urls) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) { out.delete(); lastFailure.set(Copy.DEADLINE); return null }
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = minOf(10_000L, left).toInt()
                    readTimeout = minOf(120_000L, left).toInt()
                    // Redirects are not followed: the allowlist check covers the
                    // requested host only. A 30x is a non-success → next URL.
                    instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "JinBrowser/native")
                    setRequestProperty("Cache-Control", "no-cache")
                }
                if (conn.responseCode != 200) { conn.disconnect(); continue }
                // Declared-length pre-check, then the deadline-bounded cap on the bytes
                // actually read (the server may omit or misstate Content-Length).
                if (conn.contentLengthLong > maxBytes) {
                    conn.disconnect(); out.delete(); overCap = true; continue
                }
                val copied = out.outputStream().use { os -> conn.inputStream.use { `is` ->
                    copyBounded(`is`, os, maxBytes, deadline)
                } }
                conn.disconnect()
                when (copied) {
                    Copy.OVER_CAP -> { out.delete(); overCap = true; continue }
                    Copy.DEADLINE -> {
                        out.delete()
                        lastFailure.set(Copy.DEADLINE)
                        return null
                    }
                    Copy.OK -> {}
                }
                return url
            } catch (_: Exception) {}
            if (System.currentTimeMillis() > deadline) {
                out.delete()
                lastFailure.set(Copy.DEADLINE)
                return null
            }
        }
        out.delete()
        if (overCap) lastFailure.set(Copy.OVER_CAP)
        return null
    }

    /** One GET: the response code and the body (the error body for codes >= 400). */
    private fun fetch(url: String): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 6000
        conn.readTimeout = 8000
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "JinBrowser/native")
        conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return code to body
        } finally {
            conn.disconnect()
        }
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val PREFS = "jin_native"
    private const val KEY_DIRECT = "direct_base"
    private const val KEY_PEERS = "peers"
}
