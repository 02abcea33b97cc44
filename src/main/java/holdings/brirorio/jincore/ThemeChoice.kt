package holdings.brirorio.jincore

import org.json.JSONObject
import kotlin.text.Regex

/**
 * The user's theme choice: a BASE theme plus per-layer overrides. Empty
 * `layers` = every layer follows the base.
 *
 * Stored as ONE JSON blob; the blob's `t` carries the choice's timestamp.
 */
data class ThemeChoice(
    val base: String,
    /** Layer → pack id; holds the overrides only. */
    val layers: Map<ThemeLayer, String> = emptyMap(),
    /** True when created as an explicit pick. */
    val explicit: Boolean = false,
    val ts: Long = 0,
) {
    /**
     * An override wins; any layer without one uses the base.
     */
    fun idFor(l: ThemeLayer): String = layers[l] ?: base

    fun toJson(): String {
        val ls = JSONObject()
        layers.forEach { (l, id) -> ls.put(l.key, id) }
        val o = JSONObject().put("v", 1).put("base", base).put("layers", ls).put("t", ts)
        if (explicit) o.put("x", 1)   // absent = false = the common case
        return o.toString()
    }

    companion object {
        const val DEFAULT = "jin"

        /** Corrupt / missing blob → the default everything-follows-base choice
         * (never throws). */
        fun parse(json: String?): ThemeChoice = try {
            // A null blob fails to parse and lands in the catch, giving the default choice.
            val o = JSONObject(json ?: "")
            // Ids are checked one by one: a bad base falls back to DEFAULT, and a bad override is
            // dropped so that layer follows the base.
            fun ok(id: String?) = id?.takeIf { ID.matches(it) }
            val ls = o.optJSONObject("layers")
            ThemeChoice(
                base = ok(o.optString("base")) ?: DEFAULT,
                layers = ThemeLayer.entries.mapNotNull { l ->
                    ok(ls?.optString(l.key))?.let { l to it }
                }.toMap(),
                explicit = o.optInt("x", 0) == 1,
                ts = o.optLong("t", 0),
            )
        } catch (_: Exception) {
            ThemeChoice(DEFAULT)
        }

        private val ID = Regex("^[a-z0-9][a-z0-9._-]{0,40}$")
    }
}
