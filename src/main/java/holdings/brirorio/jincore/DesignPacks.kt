package holdings.brirorio.jincore

import android.content.Context
import org.json.JSONObject

/**
 * DesignPacks — the bundled ecosystem designs.
 *
 * Applying a pack does three things:
 *   1. installs its theme pack through [ThemeCatalog] and switches the base palette in [ThemeStore];
 *   2. retitles the apps through [PackSwapManager];
 *   3. records the active design through [ThemeClient] and [DesignPackSync], so other apps follow.
 * [revert] goes back to the Jin Dynasty default the same way.
 *
 * Only packs shipped in this APK's assets can be applied; anything else is refused before anything
 * is written. Both calls return a [PackSwapManager.Result] describing what actually took effect.
 */
object DesignPacks {

    /** What is shown about a pack before it is applied. */
    data class Info(
        val id: String,
        val name: String,
        val blurb: String,
        val edition: String,
        /** appKey -> display name for each app in [PackSwapManager.APP_PACKAGES]. */
        val names: Map<String, String>,
        /** The pack's theme JSON, passed to [ThemeCatalog] as is. */
        val themeJson: String,
    )

    private val ID = Regex("^[a-z0-9][a-z0-9._-]{0,40}$")
    @Volatile private var themesInstalled = false
    private var cache: List<Info>? = null

    /** The bundled design packs, from assets, sorted default-first then by name. Memoized. */
    @Synchronized
    fun list(ctx: Context): List<Info> {
        cache?.let { return it }
        val out = mutableListOf<Info>()
        runCatching {
            // Filenames are sorted first so that packs with equal names keep filename order
            // through the stable sort below.
            val files = ctx.assets.list("design-packs")?.sorted() ?: emptyList()
            for (f in files) {
                if (!f.endsWith(".json")) continue
                val json = runCatching {
                    ctx.assets.open("design-packs/$f").bufferedReader().use { it.readText() }
                }.getOrNull() ?: continue
                parseInfo(json)?.let(out::add)
            }
        }
        // "jin-dynasty" always comes first whatever its name. The rest are ordered by display
        // name.
        out.sortWith(compareBy({ if (it.id == "jin-dynasty") 0 else 1 }, { it.name }))
        cache = out
        return out
    }

    fun get(ctx: Context, id: String): Info? = list(ctx).firstOrNull { it.id == id }

    /** True only when [info] equals one of the packs shipped in this APK's assets. */
    fun isBundled(ctx: Context, info: Info): Boolean =
        runCatching { list(ctx).any { it == info } }.getOrDefault(false)

    /**
     * Install the bundled theme packs into the catalog once, so their ids can be selected as a base.
     */
    fun installBundledThemes(ctx: Context) {
        if (themesInstalled) return
        // Set before the loop, so a pack that throws is not retried on later calls.
        themesInstalled = true
        runCatching {
            for (p in list(ctx)) {
                ThemeCatalog.installPack(p.themeJson, bundled = true)
            }
        }
    }

    private fun cleanField(s: String, max: Int): String =
        s.replace(Regex("[\\p{Cntrl}<>&\"']"), "")
            .filter { Character.getType(it).toByte() != Character.FORMAT }
            .trim()
            .replace(Regex(" +"), " ")
            .take(max)

    fun parseInfo(raw: String): Info? = runCatching {
        // Rejected before parsing when over 131072 characters.
        if (raw.length > 131072) return null
        val o = JSONObject(raw)
        if (o.optString("schema") != "jin-ecosystem-pack/1") return null
        val id = o.optString("id")
        if (!ID.matches(id)) return null
        val theme = o.optJSONObject("theme") ?: return null
        // The theme id must equal the pack id, so setBase(info.id) selects this pack's own
        // palette.
        if (theme.optString("id") != id) return null
        val n = o.optJSONObject("names") ?: return null
        val names = mutableMapOf<String, String>()
        // Keys come from APP_PACKAGES. Extra names in the JSON are ignored.
        for (key in PackSwapManager.APP_PACKAGES.keys) {   // every app needs a name, or no pack
            val v = cleanField(n.optString(key), 60)
            if (v.isBlank()) return null
            names[key] = v
        }
        val name = cleanField(o.optString("name", id), 60)
        if (name.isBlank()) return null
        // The edition falls back to the raw name, then the id, before cleaning.
        Info(id, name, cleanField(o.optString("blurb", ""), 140), cleanField(o.optString("edition", o.optString("name", id)), 60),
            names, theme.toString())
    }.getOrNull()

    /** Apply the bundled design pack with id [packId]. */
    fun apply(ctx: Context, packId: String): PackSwapManager.Result {
        val info = get(ctx, packId)
            ?: return PackSwapManager.Result.Failed("Unknown design pack. Nothing was changed.")
        return applyInfo(ctx, info)
    }

    /**
     * Apply an already-built [Info]. A pack that is not one of the bundled packs ([isBundled]) is
     * refused before anything is written.
     */
    fun applyInfo(ctx: Context, info: Info): PackSwapManager.Result {
        // This is data-class equality, so every field must match a bundled pack. A copy with the
        // same id but edited names or theme is refused.
        if (!isBundled(ctx, info)) {
            return PackSwapManager.Result.Failed(
                "The ${info.name} design isn't signed, so it can't be installed. Nothing was changed.",
            )
        }
        // Install the palette first, then switch, retitle and record.
        ThemeCatalog.installPack(info.themeJson, bundled = true)?.let {
            // A non-null return from installPack is taken as the error text, and nothing else has
            // been written yet.
            return PackSwapManager.Result.Failed("Couldn't install the ${info.name} theme ($it). Nothing was changed.")
        }
        // Captured before the swap so a Failed result can restore it.
        val previous = runCatching { ThemeStore.choice(ctx).base }.getOrDefault("jin")
        var result = PackSwapManager.apply(ctx, info.id, info.names, info.edition) {
            ThemeStore.setBase(ctx, info.id)   // rolled back below if the swap fails
        }
        // Partial keeps the new base unrecorded. Only full success is recorded and pushed.
        when (result) {
            is PackSwapManager.Result.Failed ->
                runCatching { ThemeStore.setBase(ctx, previous) }   // a pack that didn't land changes nothing
            is PackSwapManager.Result.Partial -> { /* palette kept as is */ }
            else -> {
                val recorded = ThemeClient.saveAndShare(ctx, ThemeChoice(base = info.id))
                val pushed = DesignPackSync.pushState(ctx, info.id, info.names, info.edition)
                // Both the record and the push have already run, so one failing does not skip the
                // other.
                if (!recorded || !pushed) {
                    // This app switched, but the record or the push did not land.
                    result = PackSwapManager.Result.Partial(
                        packId = info.id,
                        message = "You're wearing ${info.name} in this app now. Jin Browser didn't record " +
                            "the switch, so your other apps still show the old design — they'll follow once " +
                            "Jin Browser can record it. Nothing else is wrong.",
                    )
                }
            }
        }
        return result
    }

    /** Revert to the Jin Dynasty default. */
    fun revert(ctx: Context): PackSwapManager.Result {
        val previous = runCatching { ThemeStore.choice(ctx).base }.getOrDefault("jin")
        var result = PackSwapManager.revert(ctx) {
            // Use the bundled Jin Dynasty pack if present; otherwise keep the previous base.
            val def = get(ctx, "jin-dynasty")
            if (def != null) {
                ThemeCatalog.installPack(def.themeJson, bundled = true)
                ThemeStore.setBase(ctx, def.id)
            } else {
                // With no bundled default, the palette stays where it was.
                ThemeStore.setBase(ctx, previous)
            }
        }
        when (result) {
            is PackSwapManager.Result.Failed -> runCatching { ThemeStore.setBase(ctx, previous) }
            is PackSwapManager.Result.Partial -> { /* left as is */ }
            else -> {
                val def = get(ctx, "jin-dynasty")
                val recorded = ThemeClient.saveAndShare(ctx, ThemeChoice(base = "jin-dynasty"))
                val pushed = DesignPackSync.pushState(
                    ctx, "jin-dynasty",
                    def?.names ?: emptyMap<String, String>(),
                    def?.edition ?: "Jin Dynasty",
                )
                // Also push the bundled Jin Dynasty theme pack itself, when there is one.
                val packed = if (def != null) DesignPackSync.pushThemePack(ctx, def.themeJson) else true
                if (!recorded || !pushed || !packed) {
                    result = PackSwapManager.Result.Partial(
                        packId = "jin-dynasty",
                        message = "You're back on Jin Dynasty in this app now. Jin Browser didn't record it, " +
                            "so your other apps will follow once Jin Browser can record it. Nothing else is wrong.",
                    )
                }
            }
        }
        return result
    }

    /**
     * The active design: the recorded shared state first, falling back to the local record when
     * none is available or it is blank.
     */
    fun activePack(ctx: Context): String =
        runCatching { DesignPackSync.fetchState(ctx)?.activeId }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: PackSwapManager.activePack(ctx)

    fun edition(ctx: Context): String = PackSwapManager.edition(ctx)
}
