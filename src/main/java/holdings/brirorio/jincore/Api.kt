package holdings.brirorio.jincore

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Fetches JSON answers, from the in-app [LocalBackend] or over HTTP, and keeps each
 * answer on disk so it can be served offline.
 */
class Api(
    ctx: Context,
    private val http: (String) -> Pair<Int, String?> = JinResolver::get,
    // Whether to answer from LocalBackend instead of over HTTP.
    private val useLocal: Boolean = true,
) {
    /** An answer, or the honest absence of one. */
    data class Reply(val json: JSONObject?, val savedAt: Long?, val error: String?) {
        /** true when served from the last saved answer. */
        val offline: Boolean get() = savedAt != null
    }

    private val dir = File(ctx.cacheDir, "api").apply { mkdirs() }
    private fun file(path: String) = File(
        dir,
        MessageDigest.getInstance("SHA-1").digest(path.toByteArray())
            .joinToString("") { "%02x".format(it) } + ".json"
    )

    /** GET the API. A failure comes back as the saved answer, flagged. */
    fun get(path: String): Reply {
        val f = file(path)
        return try {
            val body = if (useLocal) {
                LocalBackend.fetch(path)
            } else {
                val (code, raw) = http("https://backend.example$path")
                raw.takeIf { code == 200 }
            }
            if (body != null) {
                // Parse before caching, so an invalid body is never saved.
                val json = JSONObject(body)
                try {
                    f.writeText(body)
                } catch (_: Exception) {
                }
                Reply(json, null, null)
            } else {
                saved(f, if (useLocal) "backend unreachable" else "court answered non-200")
            }
        } catch (e: Exception) {
            saved(f, e.message ?: "offline")
        }
    }

    private fun saved(f: File, why: String): Reply {
        if (!f.exists()) return Reply(null, null, why)
        return try { Reply(JSONObject(f.readText()), f.lastModified(), why) }
        catch (_: Exception) { Reply(null, null, why) }
    }

    companion object {
        /**
         * Maps a page path to the name of its section, or null when the page is unknown.
         */
        fun routeFor(path: String): String? = when (
            path.substringBefore('?').substringBefore('#').trimEnd('/').lowercase()
                .removeSuffix(".html").removePrefix("/")
        ) {
            "", "door", "jin-v3", "start", "index" -> "home"
            "capsa", "wallet"                      -> "capsa"
            "social", "square", "chat"             -> "social"
            "school", "academy", "learn"           -> "school"
            "nodes", "hive"                        -> "nodes"
            "court", "board", "roster"             -> "court"
            "layers"                               -> "layers"
            "downloads", "downloads-hub"           -> "downloads"
            else                                   -> null
        }

        /**
         * A seat id for display: each word gets an upper-case first letter, joined by spaces.
         */
        fun seatName(id: String): String =
            id.split('-').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
    }
}
