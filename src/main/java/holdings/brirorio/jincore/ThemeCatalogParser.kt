package holdings.brirorio.jincore

import org.json.JSONObject
import kotlin.text.Regex

/**
 * Parses the `jin-theme-catalog/1` theme catalog into renderable market rows.
 * Like every parser here it is pure (no network) and it never throws: a
 * hostile or garbled catalog yields an empty list instead of a crash.
 */
object ThemeCatalogParser {
    const val SCHEMA = "jin-theme-catalog/1"
    const val MAX_BYTES = 65_536
    const val MAX_ROWS = 100

    private val ID = Regex("^[a-z0-9][a-z0-9._-]{0,40}$")
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    // Strip control chars + HTML-sensitive chars so a hostile entry can never
    // smuggle markup into the market cards.
    private fun clean(s: String, max: Int) =
        s.replace(Regex("[\\p{Cntrl}<>&\"']"), "").trim().take(max)

    /** Parse, dedupe by id, return renderable rows (empty on ANY malformation). */
    fun parse(json: String?): List<MarketEntry> = try {
        // The size limit is checked before nesting depth, and both before JSONObject, so oversized
        // or deeply nested input is rejected without being parsed.
        if (json == null || json.length > MAX_BYTES ||
            ThemePack.depthOf(json) > 4) emptyList() else {
            val root = JSONObject(json)
            if (root.optString("schema") != SCHEMA) emptyList() else {
                val packs = root.optJSONArray("packs")
                val rows = ArrayList<MarketEntry>()
                // The cap counts raw array slots, skipped entries included: 150 packs whose first
                // 100 are malformed yield an empty list.
                val cap = minOf(packs?.length() ?: 0, MAX_ROWS)
                for (i in 0 until cap) {
                    val r = packs?.optJSONObject(i) ?: continue
                    val e = row(r) ?: continue
                    rows += e
                }
                // When ids repeat, the first valid row is kept.
                rows.distinctBy { it.id }
            }
        }
    } catch (_: Throwable) {
        // Catching Throwable, not just Exception, keeps the never-throws promise.
        emptyList()
    }

    private fun row(r: JSONObject): MarketEntry? {
        val id = r.optString("id"); if (!ID.matches(id)) return null
        val publisher = r.optString("publisher"); if (!ID.matches(publisher)) return null
        val sha = r.optString("sha256"); if (!HEX64.matches(sha)) return null
        val name = clean(r.optString("name"), 40); if (name.isEmpty()) return null
        val universe = r.optString("universe", "jin")
        if (!ID.matches(universe)) return null
        val layers = r.optJSONArray("layers") ?: return null
        // Unknown layer keys are dropped silently; the row fails only when no known layer remains.
        val ls = (0 until layers.length()).mapNotNull {
            ThemeLayer.entries.firstOrNull { l -> l.key == layers.optString(it) }
        }.toSet()
        if (ls.isEmpty()) return null
        // The -1 default makes a missing byte count fall outside the allowed range.
        val bytes = r.optInt("bytes", -1)
        if (bytes !in 1..ThemePack.MAX_BYTES) return null

        // Price depends on the schema: v2 prices in cents only, v1 in csp only.
        val schema = r.optString("schema", "jin-theme-pack/1")
        // An absent schema is treated as v1.
        if (schema !in ThemePack.KNOWN_SCHEMAS) return null
        val v2 = schema == "jin-theme-pack/2"
        val priceCents: Long
        val priceCsp: Long
        if (v2) {
            val pc = r.opt("priceCents")
            // Only integral JSON numbers pass, so 5.0 or "500" rejects the row.
            if (pc !is Int && pc !is Long) return null
            priceCents = (pc as Number).toLong()
            if (priceCents !in 0L..1_000_000L) return null
            // An absent or zero csp price is tolerated on v2; any other value rejects the row.
            if (r.optLong("priceCsp", 0) != 0L) return null   // v2 carries no csp price
            priceCsp = 0L
        } else {
            if (r.has("priceCents")) return null              // v1 carries no cents price
            // A missing or negative csp price rejects the row; zero is allowed.
            priceCsp = r.optLong("priceCsp", -1).takeIf { it >= 0 } ?: return null
            priceCents = 0L
        }
        return MarketEntry(
            id = id, name = name, universe = universe,
            blurb = clean(r.optString("blurb"), 140),
            publisher = publisher,
            version = r.optInt("version", 1).coerceAtLeast(1),
            priceCsp = priceCsp,
            layers = ls, bytes = bytes, sha256 = sha, schema = schema,
            priceCents = priceCents,
        )
    }
}
