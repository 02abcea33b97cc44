package holdings.brirorio.jincore

import org.json.JSONObject

/**
 * Every theme this app can paint: the built-in [Themes], the [BundledPacks]
 * and the packs installed since. Process-wide; safe from any thread.
 */
object ThemeCatalog {

    private val packs = LinkedHashMap<String, ThemePack>()
    private val bundledIds = HashSet<String>()

    init { BundledPacks.ALL_JSON.forEach { installPack(it, bundled = true) } }

    @Synchronized
    fun all(): List<JinTheme> = Themes.ALL + packs.values.map { ThemePack.toTheme(it) }

    /** The theme [id]; unknown ids paint as [Themes.JIN]. */
    @Synchronized
    fun theme(id: String): JinTheme =
        Themes.ALL.firstOrNull { it.id == id } ?: packs[id]?.let { ThemePack.toTheme(it) } ?: Themes.JIN

    fun scene(id: String): SceneSpec = Scenes.forTheme(id)

    /** The installed pack [id]; null for built-ins and unknown ids. */
    @Synchronized
    fun pack(id: String): ThemePack? = packs[id]

    /** Validates and installs a pack; null on success, else why it was refused. */
    @Synchronized
    fun installPack(json: String, bundled: Boolean = false): String? {
        val p = when (val r = ThemePack.parse(json, bundled)) {
            is ThemePack.Result.Ok -> r.pack
            is ThemePack.Result.Rejected -> return r.why
        }
        if (Themes.ALL.any { it.id == p.id }) return "id belongs to a built-in theme"
        if (!bundled && p.id in bundledIds) return "id belongs to a bundled theme"
        packs[p.id] = p
        if (bundled) bundledIds += p.id
        p.scenery?.let(Scenes::register)
        return null
    }

    /** Installs a pack the signed host app (Jin Browser) already admitted. */
    fun installSigned(json: String): Boolean = installPack(json) == null

    /** One pack text per id, the highest version (the first on a tie), in order; unreadable ones dropped. */
    fun keepHighestPerId(jsons: List<String>): List<String> {
        val best = LinkedHashMap<String, Pair<Int, String>>()
        for (j in jsons) {
            val o = try { JSONObject(j) } catch (_: Exception) { continue }
            val id = o.optString("id"); val v = o.optInt("version", 1)
            if (best[id].let { it == null || v > it.first }) best[id] = v to j
        }
        return best.values.map { it.second }
    }

    /** Whether [id] can paint layer [l]: a built-in paints every layer, a pack only its own. */
    private fun paints(id: String, l: ThemeLayer): Boolean =
        Themes.ALL.any { it.id == id } || pack(id)?.layers?.contains(l) == true

    /** Composes [c]: the base theme, with each overridden layer taken from its own theme. */
    fun resolve(c: ThemeChoice): ResolvedTheme {
        val base = theme(c.base)
        fun of(l: ThemeLayer) = c.idFor(l).takeIf { paints(it, l) }
        val col = of(ThemeLayer.COLORS)?.let(::theme) ?: base
        val ty = of(ThemeLayer.TYPE)?.let(::theme) ?: base
        val sh = of(ThemeLayer.SHAPES)?.let(::theme) ?: base
        val ic = of(ThemeLayer.ICONS)?.let(::theme) ?: base
        val sc = of(ThemeLayer.SCENERY) ?: c.base
        val colors = base.copy(
            bg = col.bg, surface = col.surface, surfaceHi = col.surfaceHi, accent = col.accent,
            onAccent = col.onAccent, text = col.text, muted = col.muted, ok = col.ok, bad = col.bad, light = col.light,
            titleFont = ty.titleFont, bodyFont = ty.bodyFont, titleSize = ty.titleSize, titleCaps = ty.titleCaps,
            radiusDp = sh.radiusDp, layout = sh.layout, enter = sh.enter,
            navGlyphs = ic.navGlyphs, glyphs = ic.glyphs,
            backdrop = theme(sc).backdrop,
        )
        return ResolvedTheme(colors, scene(sc), c)
    }
}
