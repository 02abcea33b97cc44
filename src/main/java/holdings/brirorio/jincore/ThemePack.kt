package holdings.brirorio.jincore

import android.graphics.Typeface

import java.text.Normalizer

import org.json.JSONArray
import org.json.JSONObject

/**
 * A declarative theme pack.
 *
 * Every layer is plain data: there is no code, no URL, no script and no permission bit.
 * A pack can paint, name and animate, but never observe.
 */
data class ThemePack(
    val id: String,
    val name: String,
    val blurb: String,
    val universe: String,
    val author: String,
    val version: Int,
    /** Price label read from a v1 pack; v2 packs always carry 0 here. */
    val price: PackPrice,
    val palette: PackPalette?,
    val type: PackType?,
    val icons: PackIcons?,
    val scenery: SceneSpec?,
    /** Which schema this pack was parsed as. */
    val schema: String = SCHEMA,
    /** Validated price in cents from a v2 pack. 0 = free. */
    val priceCents: Long = 0L,
    /** v2 small scenery props. null on v1 packs. */
    val props: PackProps? = null,
    /** v2 tile/panel motif layer. null on v1 packs. */
    val tiles: PackTiles? = null,
) {
    /** Parse outcome. */
    sealed class Result {
        data class Ok(val pack: ThemePack) : Result()
        data class Rejected(val why: String) : Result()
    }
    /** Which layers this pack carries. */
    val layers: Set<ThemeLayer> get() = buildSet {
        if (palette != null) add(ThemeLayer.COLORS)
        if (type != null) add(ThemeLayer.TYPE)
        if (icons != null) add(ThemeLayer.ICONS)
        if (scenery != null) add(ThemeLayer.SCENERY)
        // Both type and tiles contribute SHAPES. Props add no layer to this set.
        if (type != null || tiles != null) add(ThemeLayer.SHAPES)
    }

    /** Host-owned and default off. Pack wording can't change it. */
    val soundsOnByDefault: Boolean
        get() = false   // a pack cannot turn sound on


    companion object {
        const val SCHEMA = "jin-theme-pack/1"
        const val SCHEMA2 = "jin-theme-pack/2"
        const val MAX_PROPS = 12
        const val MAX_DEPTH = 8
        const val PRICED_REFUSED = "priced packs aren't supported yet"
        val KNOWN_SCHEMAS = setOf(SCHEMA, SCHEMA2)

        /** Prop kinds a v2 pack may place: a fixed set of symbols, never images. */
        val PROP_KINDS = setOf("lantern", "pine", "bamboo", "banner", "cloud", "star", "leaf", "gear")

        /** v2 tile frames drawn by the host: a shape with attributes, never an image or URL. */
        val TILE_SHAPES = setOf("rounded", "circle", "plate", "square", "bracket")

        /** Keys a v2 pack may carry; anything else is rejected. */
        private val V2_TOP = setOf("schema", "id", "name", "universe", "author", "blurb", "version", "price", "layers")
        private val V2_LAYERS = setOf("palette", "type", "icons", "scenery", "sounds", "props", "tiles")
        private val V2_PRICE = setOf("cents")
        private val V2_PROP = setOf("kind", "x", "y", "size", "color")
        private val V2_TILES = setOf("shape", "columns", "borderDp")
        /** Price is decimal cents, bounded. */
        const val MAX_PRICE_CENTS = 1_000_000L

        /** Payloads cap at 16 KiB. */
        const val MAX_BYTES = 16 * 1024
        private val ID = Regex("^[a-z0-9][a-z0-9._-]{0,40}$")
        private val FONTS = setOf("serif", "serif-bold", "sans", "sans-light", "mono", "mono-bold")
        private val HEX = Regex("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$")

        /** Named icon glyphs a pack may set — keys it may not invent. */
        val GLYPH_KEYS = setOf(
            "capsa", "social", "school", "layers", "nodes", "court",
            "themes", "search", "messenger", "agents", "shell",
        )

        /** Words that convey trust or provenance. */
        val SPOOF_RAW = listOf(
            "verified", "official", "trusted", "certified", "authentic",
            "approved", "northgale", "ventures", "capsa",
        )

        /** Spoof word list, built on first use. */
        private val SPOOF_WORDS: List<String> by lazy(NormalizedSpoofWords)

        /** Parses #RRGGBB or #AARRGGBB; six digits are made opaque. */
        fun color(s: String?): Int? {
            if (s == null || !HEX.matches(s)) return null
            val v = s.substring(1).toLong(16)
            // Six-digit input gets alpha FF, so "#102030" becomes 0xFF102030. Eight digits are
            // taken as AARRGGBB as written. toInt keeps the low 32 bits, so any colour with alpha
            // 0x80 or more comes out as a negative Int.
            return (if (s.length == 7) v or 0xFF000000L else v).toInt()
        }

        /** Strip the things that make a string a way to influence the host:
         *  markup, control characters and invisible format characters. */
        private fun clean(s: String, max: Int): String =
            s.replace(Regex("[\\p{Cntrl}<>&\"']"), "")
            .let { t -> buildString {
                for (ch in t) {
                    if (Character.getType(ch) != Character.FORMAT.toInt()) append(ch) }
            } }.trim().take(max)

        /** A single codepoint, never text.
         *  Bounded: one codepoint, no controls, no bidi/invisible characters. */
        private fun glyph(s: String?): String? {
            if (s == null) return null
            val g = s.trim()
            // One codepoint, not one char, so a supplementary-plane symbol (two chars) passes. A
            // sequence of several codepoints is rejected.
            if (g.isEmpty() || g.codePointCount(0, g.length) != 1) return null
            if (g.any { it.isISOControl() }) return null
            if (g.any { Character.getType(it) == Character.FORMAT.toInt() }) return null
            return g
        }

        /** Nesting depth of a JSON-ish string, counting only *structural* brackets —
         *  braces/brackets inside a quoted string don't count. The scan is iterative
         *  (no recursion), so it can't be used to blow the stack. */
        fun depthOf(s: String): Int {
            // Only the deepest point counts, so a stray closing bracket can drive depth below zero
            // without lowering the result. For example, {"a":[1]} gives 2, and {"k":"[[["} gives
            // 1.
            var depth = 0; var maxDepth = 0; var inStr = false; var esc = false
            for (c in s) {
                // Inside a string, a backslash makes the next char literal, so \" does not end the
                // string and a bracket after it still doesn't count.
                if (inStr) {
                    if (esc) esc = false
                    else if (c == '\\') esc = true
                    else if (c == '"') inStr = false
                    continue
                }
                when (c) {
                    '"' -> inStr = true
                    '{', '[' -> { depth++; if (depth > maxDepth) maxDepth = depth }
                    '}', ']' -> depth--
                }
            }
            return maxDepth
        }

        /** Collapse the classic spoof tricks before checking the trust list:
         *  case, punctuation, whitespace, marks, control and format characters, leetspeak
         *  substitutions, and common Cyrillic/Greek/small-cap homoglyphs. It is
         *  deliberately one-way: we only ask "does this try to carry trust?" */
        fun normalizeForSpoof(s: String): String =
            Normalizer.normalize(s, Normalizer.Form.NFKD)
                .lowercase()
                .map { ch ->
                    when {
                        Character.getType(ch) == Character.NON_SPACING_MARK.toInt() ||
                        Character.getType(ch) == Character.COMBINING_SPACING_MARK.toInt() ||
                        Character.getType(ch) == Character.ENCLOSING_MARK.toInt() ||
                        Character.getType(ch) == Character.FORMAT.toInt() ||
                        Character.getType(ch) == Character.CONTROL.toInt() -> ""

                        ch == '0' -> "o"
                        // Both 'l' and '1' become 'i'. So "Off1c!al" normalises to "officiai", and
                        // any word compared against this output must go through the same mapping.
                        ch == '1' || ch == '!' || ch == '|' || ch == 'l' || ch == '\u04c0' -> "i"
                        ch == '3' -> "e"
                        ch == '4' || ch == '@' -> "a"
                        ch == '5' || ch == '$' -> "s"
                        ch == '7' -> "t"
                        ch == '\u0430' || ch == '\u03b1' || ch == '\u0251' -> "a"
                        ch == '\u0432' || ch == '\u03b2' -> "b"
                        ch == '\u0441' || ch == '\u03f2' || ch == '\u217d' -> "c"
                        ch == '\u0501' || ch == '\u217e' -> "d"
                        ch == '\u0435' || ch == '\u03b5' || ch == '\u04bd' -> "e"
                        ch == '\u043d' || ch == '\u04bb' || ch == '\u03b7' -> "h"
                        ch == '\u0456' || ch == '\u0131' || ch == '\u03b9' || ch == '\u04cf' || ch == '\u0269' -> "i"
                        ch == '\u0458' -> "j"
                        ch == '\u043a' || ch == '\u03ba' -> "k"
                        ch == '\u043c' -> "m"
                        ch == '\u043e' || ch == '\u03bf' || ch == '\u0585' || ch == '\u03c3' -> "o"
                        ch == '\u0440' || ch == '\u03c1' -> "p"
                        ch == '\u051b' -> "q"
                        ch == '\u0433' -> "r"
                        ch == '\u0455' || ch == '\u0282' -> "s"
                        ch == '\u0442' || ch == '\u03c4' -> "t"
                        ch == '\u03c5' || ch == '\u057d' -> "u"
                        ch == '\u03bd' || ch == '\u0475' -> "v"
                        ch == '\u051d' || ch == '\u0461' || ch == '\u03c9' -> "w"
                        ch == '\u0445' || ch == '\u03c7' -> "x"
                        ch == '\u0443' || ch == '\u03b3' -> "y"
                        ch == '\u0290' -> "z"
                        else -> ch.toString()
                    }
                }
                .filter { it.toString().any(Character::isLetter) || it.toString().any(Character::isDigit) }
                .joinToString("")

        /** True when the normalised text contains any trust-conveying word. */
        fun spoofsTrust(s: String): Boolean =
            normalizeForSpoof(s).let { t -> SPOOF_WORDS.any { it in t } }

        /** Readability floor — contrast is computed, not trusted. */
        const val MIN_TEXT = 4.5      // body text
        const val MIN_MUTED = 3.0     // muted text

        private fun contrastLin(c: Int): Double {
            val v = c / 255.0
            // The sRGB linearisation step. Channel values at or below 0.03928 use the linear
            // segment.
            return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
        }
        /**
         * Only the low 24 bits are read, so alpha never affects contrast.
         */
        private fun contrastLum(c: Int): Double =
            0.2126 * contrastLin((c shr 16) and 0xFF) +
            0.7152 * contrastLin((c shr 8) and 0xFF) +
            0.0722 * contrastLin(c and 0xFF)

        /** WCAG contrast ratio (1..21). */
        fun contrast(a: Int, b: Int): Double {
            val la = contrastLum(a); val lb = contrastLum(b)
            // For example, white on black gives (1.0 + 0.05) / (0.0 + 0.05) = 21, and identical
            // colours give 1.
            return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
        }

        /** Pure parse + validate. Never throws; every malformed input is a clean Rejected.
         *  `bundled` skips the spoof guard for packs shipped with the app. */
        fun parse(json: String?, bundled: Boolean = false): Result {
            // Throwable, not Exception, so errors raised while parsing also end as Rejected rather
            // than escaping to the caller.
            return try { parseUnsafe(json, bundled) } catch (_: Throwable) {
                // A malformed pack must become a clean Rejected, not a crash.
                Result.Rejected("pack could not be read safely")
            }
        }

        @Suppress("LongMethod", "ComplexMethod", "ReturnCount")
        private fun parseUnsafe(json: String?, bundled: Boolean): Result {
            // The cap is checked against json.length, which counts UTF-16 chars. A null payload is
            // rejected here too.
            if (json == null || json.length > MAX_BYTES) return Result.Rejected("too large or empty")
            // Reject deep nesting before the JSON parser sees the payload.
            if (depthOf(json) > MAX_DEPTH) return Result.Rejected("nested too deeply")
            val o = try { JSONObject(json) } catch (_: Exception) { return Result.Rejected("not json") }
            // Gate both schemas, and keep whichever one was parsed.
            val schema = o.optString("schema")
            // optString gives "" for a missing key, so a pack with no schema fails here.
            if (schema != SCHEMA && schema != SCHEMA2) return Result.Rejected("wrong schema")
            val v2 = schema == SCHEMA2
            if (v2) {
                // Only v2 refuses unknown top-level keys. v1 packs may carry extra fields, which
                // are ignored.
                val unknownTop = o.keys().asSequence().any { it !in V2_TOP }
                if (unknownTop) return Result.Rejected("unknown field in pack")
            }

            // A missing id reads as "", which fails ID. A valid id is 1 to 41 chars and starts
            // with a lowercase letter or digit.
            val id = o.optString("id"); if (!id.matches(ID)) return Result.Rejected("bad id")
            // The check runs on the cleaned text, so a name made only of markup, like "<>", cleans
            // to "" and is rejected.
            val name = clean(o.optString("name"), 40); if (name.isEmpty()) return Result.Rejected("no name")
            val universe = o.optString("universe", "jin"); if (!universe.matches(ID)) return Result.Rejected("bad universe")
            val author = clean(o.optString("author", "unknown"), 40)
            val blurb = clean(o.optString("blurb", ""), 140)
            // Third-party packs may not imitate trust labels.
            if (!bundled && (spoofsTrust(name) || spoofsTrust(author) || spoofsTrust(blurb) || spoofsTrust(id) ||
                spoofsTrust(universe)))
                return Result.Rejected("name, author or description imitates a trust label")

            // A label, not a debit. An out-of-range v2 price rejects rather than clamps.
            val packPrice: PackPrice
            val priceCents: Long
            if (v2) {
                val p = o.opt("price")
                if (p != null && p !is JSONObject) return Result.Rejected("bad price")
                // A missing price or a missing cents means free. A price that is present but not
                // an object is rejected.
                priceCents = if (p !is JSONObject) 0L else {
                    if (p.keys().asSequence().any { it !in V2_PRICE }) return Result.Rejected("unknown field in price")
                    val c = p.opt("cents")
                    when {
                        c == null -> 0L
                        // Whole numbers only. A value like 100.0 arrives as a Double and is
                        // rejected, not rounded.
                        c is Int || c is Long -> (c as Number).toLong()
                        else -> return Result.Rejected("price must be whole cents")
                    }.also { if (it < 0 || it > MAX_PRICE_CENTS) return Result.Rejected("price out of range") }
                }
                // A v2 pack's price lives in priceCents. The PackPrice label stays 0.
                packPrice = PackPrice(0L)
            } else {
                // v1 reads the "csp" field, and a negative value becomes 0.
                packPrice = PackPrice((o.optJSONObject("price")?.optLong("csp", 0L) ?: 0L).coerceAtLeast(0))
                priceCents = 0L
            }

            val layers = o.optJSONObject("layers") ?: return Result.Rejected("no layers")
            if (v2 && layers.keys().asSequence().any { it !in V2_LAYERS }) return Result.Rejected("unknown layer in pack")
            val sounds = layers.optJSONObject("sounds")
            // Any sounds layer that autoplays or defaults to anything but "off" sinks the whole
            // pack.
            if (sounds != null && (sounds.optBoolean("autoplay", false) || sounds.optString("default", "off") != "off"))
                return Result.Rejected("sounds must be off by default")

            // ── palette ──
            var palette: PackPalette? = null
            layers.optJSONObject("palette")?.let { pal ->
                val t = listOf("bg", "surface", "surfaceHi", "accent", "onAccent", "text", "muted", "ok", "bad")
                val cols = t.map { color(pal.optString(it)) ?: return Result.Rejected("bad palette colour $it") }
                // Palette colours must be opaque: reject, never strip.
                if (cols.any { it ushr 24 != 0xFF }) return Result.Rejected("palette colours must be opaque")
                val light = pal.optBoolean("light", false)
                // Text must reach 4.5:1 on all three backgrounds.
                if (contrast(cols[5], cols[0]) < MIN_TEXT || contrast(cols[5], cols[1]) < MIN_TEXT ||
                    contrast(cols[5], cols[2]) < MIN_TEXT)
                    return Result.Rejected("text contrast too low")
                // Muted text is checked only against bg and surface, at 3.0:1.
                if (contrast(cols[6], cols[0]) < MIN_MUTED || contrast(cols[6], cols[1]) < MIN_MUTED)
                    return Result.Rejected("muted text contrast too low")
                if (contrast(cols[4], cols[3]) < MIN_TEXT)
                    return Result.Rejected("button text contrast too low")
                // Security colours must stay legible on the pack's backgrounds.
                for (sec in SecurityColors.all(light)) for (bg in cols.take(3))
                    if (contrast(sec, bg) < MIN_TEXT) return Result.Rejected("security colours unreadable on this palette")
                palette = PackPalette(cols[0], cols[1], cols[2], cols[3], cols[4],
                    cols[5], cols[6], cols[7], cols[8], pal.optBoolean("light", false))
            }
            // ── type ──
            var type: PackType? = null
            layers.optJSONObject("type")?.let { t ->
                val title = t.optString("title", "serif-bold"); val body = t.optString("body", "serif")
                if (title !in FONTS || body !in FONTS) return Result.Rejected("unknown font")
                // The type layer clamps its numbers, unlike the v2 layers, which reject
                // out-of-range values. Unknown enum names still reject.
                type = PackType(title, body,
                    t.optDouble("titleSize", 26.0).toFloat().coerceIn(18f, 34f),
                    t.optBoolean("titleCaps", false),
                    t.optInt("radius", 18).coerceIn(0, 32),
                    enumOf<HomeLayout>(t.optString("layout", "grid2")) ?: return Result.Rejected("bad layout"),
                    enumOf<Backdrop>(t.optString("backdrop", "none")) ?: return Result.Rejected("bad backdrop"),
                    enumOf<Enter>(t.optString("enter", "fade")) ?: return Result.Rejected("bad enter"))
            }
            // ── icons ──
            var icons: PackIcons? = null
            layers.optJSONObject("icons")?.let { ic ->
                val nav = ic.optJSONArray("nav")?.let { a ->
                    (0 until a.length()).map { glyph(a.optString(it)) ?: return Result.Rejected("bad nav glyph") }
                        .also { if (it.size != 5) return Result.Rejected("nav needs 5 glyphs") }
                }
                val glyphs = ic.optJSONObject("glyphs")?.let { gl ->
                    gl.keys().asSequence().filter(IsGlyphKey).associateWith { k ->
                        glyph(gl.optString(k)) ?: return Result.Rejected("bad glyph $k") }
                } ?: emptyMap()
                icons = PackIcons(nav, glyphs)
            }
            // ── scenery ──
            var scenery: SceneSpec? = null
            // Any invalid scenery field rejects the whole pack, not just the layer.
            layers.optJSONObject("scenery")?.let { sc -> scenery = scene(id, sc) ?: return Result.Rejected("bad scenery") }

            // v2-only layers.
            var props: PackProps? = null
            var tiles: PackTiles? = null
            if (v2) {
                layers.opt("props")?.let { raw ->
                    val obj = raw as? JSONObject
                    // A props layer that isn't an object holding an items array can't be read.
                    val items = obj?.let {
                        // The props object may hold only "items". A non-object props value ends at
                        // "bad props".
                        if (it.keys().asSequence().any { k -> k != "items" }) return Result.Rejected("unknown field in props")
                        it.opt("items")
                    } as? JSONArray ?: return Result.Rejected("bad props")
                    // At most 12 items. An empty array is allowed and still counts as a props
                    // layer.
                    if (items.length() > MAX_PROPS) return Result.Rejected("too many props")
                    val list = (0 until items.length()).map { i ->
                        val p = items.optJSONObject(i) ?: return Result.Rejected("bad prop")
                        if (p.keys().asSequence().any { it !in V2_PROP }) return Result.Rejected("unknown field in prop")
                        val kind = p.opt("kind") as? String ?: return Result.Rejected("bad prop kind")
                        if (kind !in PROP_KINDS) return Result.Rejected("bad prop kind")
                        // A missing key or a non-number, such as "0.5" as a string, gives NaN and
                        // is rejected below. So x, y and size are all required.
                        val x = parseNum(p, "x", 0.0, 1.0); val y = parseNum(p, "y", 0.0, 1.0)
                        val size = parseNum(p, "size", 0.02, 0.3)
                        // Reject rather than clamp, so an out-of-range prop names itself.
                        if (x.isNaN() || y.isNaN() || size.isNaN()) return Result.Rejected("bad prop position or size")
                        PackProp(kind, x, y, size,
                            color(p.opt("color") as? String) ?: return Result.Rejected("bad prop colour"))
                    }
                    props = PackProps(list)
                }
                layers.opt("tiles")?.let { raw ->
                    val obj = raw as? JSONObject ?: return Result.Rejected("bad tiles")
                    if (obj.keys().asSequence().any { it !in V2_TILES }) return Result.Rejected("unknown field in tiles")
                    val shape = obj.opt("shape") as? String ?: return Result.Rejected("bad tile shape")
                    if (shape !in TILE_SHAPES) return Result.Rejected("bad tile shape")
                    // Missing means 2 columns. The value must be a JSON integer, so 3.0 is
                    // rejected.
                    val columns = obj.opt("columns").let { if (it == null) 2 else (it as? Int ?: return Result.Rejected("bad tile columns")) }
                    // Out-of-range values are rejected, not clamped.
                    if (columns !in 2..4) return Result.Rejected("bad tile columns")
                    val borderDp = obj.opt("borderDp").let { if (it == null) 0 else (it as? Int ?: return Result.Rejected("bad tile border")) }
                    if (borderDp !in 0..3) return Result.Rejected("bad tile border")
                    tiles = PackTiles(shape, columns, borderDp)
                }
            }

            // A sounds layer alone doesn't count, so a pack with only sounds is rejected.
            if (palette == null && type == null && icons == null && scenery == null &&
                props == null && tiles == null) return Result.Rejected("pack has no layers")

            return Result.Ok(ThemePack(id, name, blurb, universe, author,
                o.optInt("version", 1).coerceAtLeast(1), packPrice, palette, type, icons, scenery,
                tiles = tiles, props = props, schema = schema, priceCents = priceCents))
        }

        /** A number within [min, max] as Float; anything else, NaN included, gives NaN. */
        private fun parseNum(p: JSONObject, key: String, min: Double, max: Double): Float {
            val v = p.opt(key) as? Number ?: return Float.NaN
            val d = v.toDouble()
            return if (d.isNaN() || d < min || d > max) Float.NaN else d.toFloat()
        }

        private fun scene(id: String, s: JSONObject): SceneSpec? {
            val sky = s.optJSONArray("sky") ?: return null
            if (sky.length() != 3) return null
            // Exactly three sky colours, in the order day, dusk, night.
            val (day, dusk, night) = (0..2).map { color(sky.optString(it)) ?: return null }
            val orb = s.optJSONObject("orb")
            val rs = s.optJSONArray("ridges") ?: return null
            // Between 1 and 6 ridges. This keeps ridges.size - 1 at or above -1 for
            // pavilionRidge's coerceIn.
            if (rs.length() !in 1..6) return null
            val ridges = (0 until rs.length()).map {
                val r = rs.optJSONObject(it) ?: return null
                Ridge(r.optLong("seed", 1), r.optDouble("base", 0.7).toFloat().coerceIn(0.2f, 1.05f),
                    r.optDouble("amp", 0.15).toFloat().coerceIn(0.02f, 0.4f),
                    r.optInt("peaks", 3).coerceIn(1, 12),
                    color(r.optString("color")) ?: return null, color(r.optString("mist", "#00000000")) ?: return null)
            }
            val pav = s.optJSONObject("pavilion"); val pines = s.optJSONObject("pines")
            val birds = s.optJSONObject("birds"); val waves = s.optJSONObject("waves")
            // Missing sub-objects fall back to defaults.
            fun col(o: JSONObject?, k: String, d: String) = color(o?.optString(k, d) ?: d)
            fun cnt(o: JSONObject?, mx: Int) = (o?.optInt("count", 0) ?: 0).coerceIn(0, mx)
            return SceneSpec(id, day, dusk, night,
                orb = col(orb, "color", "#FFFFFFFF") ?: return null,
                orbX = (orb?.optDouble("x", .7) ?: .7).toFloat().coerceIn(0f, 1f),
                orbY = (orb?.optDouble("y", .3) ?: .3).toFloat().coerceIn(0f, 1f),
                orbR = (orb?.optDouble("r", .1) ?: .1).toFloat().coerceIn(.02f, .3f),
                orbHalo = col(orb, "halo", "#33FFFFFF") ?: return null,
                ridges = ridges,
                pavilionRidge = (pav?.optInt("ridge", 0) ?: -1).coerceIn(-1, ridges.size - 1),
                pavilionX = (pav?.optDouble("x", .3) ?: .3).toFloat().coerceIn(.05f, .95f),
                pavilion = col(pav, "color", "#FFFFFFFF") ?: return null,
                pines = cnt(pines, 12), pine = col(pines, "color", "#FF000000") ?: return null,
                birds = cnt(birds, 8), bird = col(birds, "color", "#FFFFFFFF") ?: return null,
                stars = s.optInt("stars", 0).coerceIn(0, 120),
                waves = cnt(waves, 6), wave = col(waves, "color", "#33FFFFFF") ?: return null,
                seal = color(s.optString("seal", "#FFFFFFFF")) ?: return null)
        }

        /**
         * Matches a constant name ignoring case.
         */
        private inline fun <reified E : Enum<E>> enumOf(s: String): E? =
            enumValues<E>().firstOrNull { it.name.equals(s, ignoreCase = true) }

        /**
         * Any key not listed, "serif" included, falls back to regular serif.
         */
        private fun face(key: String): Typeface = when (key) {
            "serif-bold" -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
            "sans" -> Typeface.create("sans-serif", Typeface.NORMAL)
            "sans-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
            "mono" -> Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
            "mono-bold" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            else -> Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        }

        /** Merge a pack onto a base: each layer the pack carries replaces the base's,
         *  everything else comes from the base. */
        fun toTheme(p: ThemePack, base: JinTheme = Themes.JIN): JinTheme {
            val c = p.palette; val t = p.type; val ic = p.icons
            return base.copy(
                id = p.id, name = p.name,
                blurb = p.blurb.ifEmpty { base.blurb },
                source = "universe pack · ${p.universe}",
                bg = c?.bg ?: base.bg, surface = c?.surface ?: base.surface,
                surfaceHi = c?.surfaceHi ?: base.surfaceHi, accent = c?.accent ?: base.accent,
                onAccent = c?.onAccent ?: base.onAccent, text = c?.text ?: base.text,
                muted = c?.muted ?: base.muted,
                // Trust colours only ever come from the host's one table; a pack ships none.
                ok = SecurityColors.ok(c?.light ?: base.light),
                bad = SecurityColors.bad(c?.light ?: base.light),
                titleFont = t?.title?.let { face(it) } ?: base.titleFont,
                bodyFont = t?.body?.let { face(it) } ?: base.bodyFont,
                titleSize = t?.titleSize ?: base.titleSize,
                titleCaps = t?.titleCaps ?: base.titleCaps,
                radiusDp = t?.radiusDp ?: base.radiusDp,
                layout = t?.layout ?: base.layout, backdrop = t?.backdrop ?: base.backdrop,
                enter = t?.enter ?: base.enter,
                navGlyphs = if (ic != null) ic.nav else base.navGlyphs,
                glyphs = base.glyphs + (ic?.glyphs ?: emptyMap()),
                light = c?.light ?: base.light,
            )
        }
    }
}
