package holdings.brirorio.jincore

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * Cross-app Design Pack sync through the browser's theme provider.
 *
 * State JSON shape:
 *   { "active": "<pack id>", "edition": "<edition>", "names": {pkg: name}, "t": <epoch millis> }
 * `names` is keyed by package and limited to the known app packages; names and
 * edition are capped at 60 characters. `t` is the push time and defaults to 0.
 */
object DesignPackSync {

    const val URI_STATE = "content://holdings.brirorio.jinbrowser.themes/designpack"
    const val URI_PACKS_ADD = "content://holdings.brirorio.jinbrowser.themes/packsadd"
    const val COLUMN_STATE = "designpack"

    data class State(
        val activeId: String,
        val edition: String,
        val names: Map<String, String>,
        val ts: Long = 0L
    )

    private val ID = Regex("^[a-z0-9][a-z0-9._-]{0,40}$")

    /** One app's state -> the cross-app JSON. */
    fun stateToJson(
        activeId: String,
        names: Map<String, String>,
        edition: String,
        ts: Long = 0L
    ): String {
        val n = JSONObject()
        /**
         * Only known app packages are kept, with each name truncated to 60 characters.
         */
        names.forEach { (k, v) ->
            if (k in PackSwapManager.APP_PACKAGES) n.put(k, v.take(60))
        }
        /**
         * activeId is written unchecked here; stateFromJson drops the whole state if the id fails
         * the pattern.
         */
        return JSONObject()
            .put("active", activeId)
            .put("edition", edition.take(60))
            .put("names", n)
            .put("t", ts)
            .toString()
    }

    /** Cross-app JSON -> State, or null if unusable; never throws. */
    fun stateFromJson(raw: String?): State? {
        // Oversized input is refused before any parsing happens.
        if (raw == null || raw.length > 4000) return null
        return try {
            val o = JSONObject(raw)
            val active = o.optString("active")
            // optString yields "" for a missing or null "active", and the pattern needs at least
            // one character, so such a state is rejected. Accepted ids are 1 to 41 characters of
            // lowercase letters, digits, dot, underscore or dash, starting with a letter or digit.
            if (!ID.matches(active)) return null
            val names = mutableMapOf<String, String>()
            o.optJSONObject("names")?.let { n ->
                val keys = n.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // Unknown packages are skipped. A non-string value is kept as its string form.
                    if (k in PackSwapManager.APP_PACKAGES) names[k] = n.optString(k).take(60)
                }
            }
            // A missing edition becomes "", and a missing or non-numeric t becomes 0.
            State(active, o.optString("edition", "").take(60), names,
                o.optLong("t", 0L))
        } catch (_: Throwable) {
            null
        }
    }

    /** Reads the state from the provider, or null if unavailable. */
    fun fetchState(ctx: Context): State? = try {
        // A null cursor, an empty cursor or a null cell all give null.
        ctx.contentResolver.query(Uri.parse(URI_STATE), arrayOf(COLUMN_STATE), null, null, null)?.use { c ->
            if (c.moveToFirst()) stateFromJson(c.getString(0)) else null
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Pushes this app's swap state to the provider. Inside the browser itself
     * the state is recorded directly through PackSwapManager instead. `ts`
     * defaults to now.
     */
    fun pushState(
        ctx: Context,
        activeId: String,
        names: Map<String, String>,
        edition: String,
        ts: Long = System.currentTimeMillis()
    ): Boolean = try {
        if (ctx.packageName == "holdings.brirorio.jinbrowser") {
            PackSwapManager.noteApplied(ctx, activeId, names, edition, ts)
            true
        } else {
            val values = ContentValues().apply {
                put(COLUMN_STATE, stateToJson(activeId, names, edition, ts))
            }
            // Success means the provider reported at least one row updated.
            ctx.contentResolver.update(Uri.parse(URI_STATE), values, null, null) > 0
        }
    } catch (_: Throwable) {
        false
    }

    /**
     * Adds a theme pack to the browser: inside the browser itself directly
     * through ThemeStore (a null result means success), otherwise through the
     * provider's packsadd slot. Returns false on failure.
     */
    fun pushThemePack(ctx: Context, themeJson: String): Boolean = try {
        if (ctx.packageName == "holdings.brirorio.jinbrowser") {
            ThemeStore.addPack(ctx, themeJson) == null
        } else {
            val values = ContentValues().apply { put("packs", themeJson) }
            ctx.contentResolver.update(Uri.parse(URI_PACKS_ADD), values, null, null) > 0
        }
    } catch (_: Throwable) {
        false
    }
}
