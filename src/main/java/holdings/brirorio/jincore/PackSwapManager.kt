package holdings.brirorio.jincore

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

/**
 * PackSwapManager — the design-pack state on this device: a tiny SharedPreferences record of
 * which pack is active, its edition and timestamp, plus the per-app display names, for every
 * app in the platform. Applying a pack also flips this app's per-pack launcher `activity-alias`
 * components (when the app declares them) so only the target pack's alias stays enabled.
 */
object PackSwapManager {
    private const val PREFS = "design-pack"
    private const val KEY_ACTIVE = "activePackId"
    /**
     * Stored as a string; activeTs reads 0 if it doesn't parse as a Long.
     */
    private const val KEY_TS = "activeTs"
    /**
     * Prefix plus appKey, e.g. "displayNames.browser".
     */
    private const val KEY_NAMES = "displayNames."

    /** The default pack — and what "revert" restores. */
    const val FALLBACK_PACK = "jin-dynasty"

    /** appKey → application id; each pack's launcher alias is `<pkg>.alias.<pack_id>`. */
    val APP_PACKAGES: Map<String, String> = mapOf(
        "browser" to "holdings.brirorio.jinbrowser",
        "capsa" to "holdings.brirorio.capsa",
        "agents" to "brirorio.holdings.agents",
        "shell" to "holdings.brirorio.jinos",
        "search" to "holdings.brirorio.search",
        "social" to "holdings.brirorio.social",
        "messenger" to "holdings.brirorio.messenger",
        "school" to "holdings.brirorio.school",
        "dashedge" to "holdings.brirorio.dashedge",
        "forestry" to "holdings.brirorio.forestry",
        "logging" to "holdings.brirorio.logging",
        "mill" to "holdings.brirorio.mill",
        "hivenode" to "holdings.brirorio.hivenode",
        "jincode" to "holdings.brirorio.jincode",
        "stack" to "holdings.brirorio.jinstack",
        "mail" to "holdings.brirorio.jinmail",
        "foundations" to "holdings.brirorio.foundations",
        "shop" to "holdings.brirorio.shop",
        "design" to "holdings.brirorio.design",
    )

    /** The stable fully-qualified name of one pack's alias inside its app's package. */
    fun aliasClass(pkg: String, packId: String): String =
        "$pkg.alias." + packId.replace('-', '_')

    sealed class Result {
        /** The record is applied. [launcherHere] tells whether this app's launcher aliases
         *  were flipped. */
        data class Applied(val packId: String, val launcherHere: Boolean = true) : Result()
        /** A step failed. [message] is ready to show the user. */
        data class Failed(val message: String) : Result()
        /** Declared for callers; nothing in this manager returns it. */
        data class Partial(val packId: String, val message: String) : Result()
        /** The design is back to the [FALLBACK_PACK] default. */
        data class Reverted(val packId: String) : Result()
    }

    /**
     * Shown only when a failure left the aliases as they were.
     */
    private const val MSG_CLEAN = "Couldn't switch designs in this app — nothing was changed."
    private const val MSG_MESSY = "Couldn't switch designs cleanly in this app. " +
        "Reopen the app and it will settle itself."

    /** The user-facing message for a failed flip, depending on whether it was fully undone. */
    private fun failMessage(undone: Boolean): String = if (undone) MSG_CLEAN else MSG_MESSY

    /** The active design-pack id on this device ([FALLBACK_PACK] by default). */
    fun activePack(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ACTIVE, FALLBACK_PACK) ?: FALLBACK_PACK

    /** Currently-applied appKey → display-name overrides. Empty when none are stored. */
    fun currentNames(ctx: Context): Map<String, String> {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return APP_PACKAGES.keys.mapNotNull { key ->
            p.getString(KEY_NAMES + key, null)?.let { key to it }
        }.toMap()
    }

    /** The edition name last applied — "Jin Dynasty" when none is stored. */
    fun edition(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("edition", "Jin Dynasty") ?: "Jin Dynasty"

    /** The applied record's timestamp in ms — 0 when none is stored or it doesn't parse. */
    fun activeTs(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TS, null)?.toLongOrNull() ?: 0L

    /**
     * Record what is now applied — nothing is flipped or repainted here. [names] fully
     * replaces the stored names (keys absent from it are cleared; keys that aren't known
     * apps are ignored). Always stamps [ts].
     */
    fun noteApplied(
        ctx: Context,
        packId: String,
        names: Map<String, String>,
        editionName: String,
        ts: Long = 0L,
    ) {
        val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ACTIVE, packId)
            .putString("edition", editionName)
            .putString(KEY_TS, ts.toString())
        // Every known name key is cleared, then the given ones are put, so the stored names are
        // exactly [names]'s known keys. Unlike writeRecord, values are not clamped.
        APP_PACKAGES.keys.forEach { e.remove(KEY_NAMES + it) }
        names.forEach { (k, v) -> if (k in APP_PACKAGES) e.putString(KEY_NAMES + k, v) }
        e.apply()
    }

    /**
     * ok, undone and launcherTouched as described on flipSelf.
     */
    private data class FlipReport(val ok: Boolean, val undone: Boolean, val launcherTouched: Boolean)

    /** The pack ids that ship as bundled assets. */
    private fun bundledPackIds(ctx: Context): List<String> = runCatching {
        /**
         * A missing or unreadable folder gives an empty list. Then only [target] and [leaving] are
         * checked. "hyper-mesh.json" gives "hyper-mesh".
         */
        ctx.assets.list("design-packs")
            ?.map { it.removeSuffix(".json") }
            ?: emptyList()
    }.getOrElse { emptyList() }

    /** Is there a declared activity-alias for [packId] in [own]'s manifest? Only a missing
     *  component answers no; any other error is treated as present. */
    private fun aliasExists(pm: PackageManager, own: String, packId: String): Boolean = try {
        pm.getActivityInfo(
            ComponentName(own, aliasClass(own, packId)),
            PackageManager.MATCH_DISABLED_COMPONENTS,   // a disabled alias is still declared
        )
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    } catch (e: Throwable) {
        // Other errors let the flip go ahead; if it then fails, the catch below rolls it back.
        true
    }

    /** Is [packId]'s alias enabled right now? An explicit setting decides; otherwise (and on
     *  any error) only the [FALLBACK_PACK] alias counts as enabled by default. */
    private fun effectivelyEnabled(pm: PackageManager, own: String, packId: String): Boolean =
        try {
            when (pm.getComponentEnabledSetting(
                ComponentName(own, aliasClass(own, packId)),
            )) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
                else -> packId == FALLBACK_PACK
            }
        } catch (e: Throwable) {
            // A failed lookup is treated as the default state: only the FALLBACK_PACK alias is on.
            packId == FALLBACK_PACK
        }

    /**
     * Flip THIS app's launcher aliases to [target]: enable the target's alias first, then
     * disable every other enabled pack alias. On any failure every change this call made is
     * reversed in reverse order. [ok] = the flip completed (or there was nothing to flip);
     * [undone] = a failure left nothing changed; [launcherTouched] = the alias step ran.
     * [leaving] is the pack whose alias is on now (the recorded one unless a roll-back says).
     */
    private fun flipSelf(ctx: Context, target: String, leaving: String = activePack(ctx)): FlipReport {
        // Without a package name nothing can have changed, so the failure counts as undone.
        val own: String = try { ctx.packageName } catch (e: Throwable) { null }
            ?: return FlipReport(false, true, false)
        // Apps outside APP_PACKAGES have no pack aliases, so this reports success without touching
        // anything.
        if (own !in APP_PACKAGES.values) return FlipReport(true, false, false) // not a platform app
        val pm = try { ctx.packageManager } catch (e: Throwable) { return FlipReport(false, true, false) }
        // ok with launcherTouched false: the aliases stay as they are and the caller still writes
        // the record.
        if (!aliasExists(pm, own, target)) return FlipReport(true, false, false) // no alias for this pack → nothing to flip to
        // Each change made, paired with whether it enabled (true) or disabled (false) the alias.
        val reversals = ArrayList<Pair<ComponentName, Boolean>>()
        return try {
            // An alias that is already enabled is left alone and not recorded, so a rollback never
            // disables what this call didn't enable.
            if (!effectivelyEnabled(pm, own, target)) {
                // The enable leg runs before any disable leg, so a failure here cannot leave
                // the app without a launcher entry.
                val next = ComponentName(own, aliasClass(own, target))
                pm.setComponentEnabledSetting(
                    next,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP,
                )
                // A change is recorded only after the call returns, so a set that threw is never
                // reversed.
                reversals += next to true
            }
            // Disable every other bundled pack's alias, plus the currently active one.
            for (other in (bundledPackIds(ctx) + target + leaving).distinct()) {
                if (other != target && aliasExists(pm, own, other) && effectivelyEnabled(pm, own, other)) {
                    val next = ComponentName(own, aliasClass(own, other))
                    pm.setComponentEnabledSetting(
                        next,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP,
                    )
                    reversals += next to false
                }
            }
            // launcherTouched is true even when every alias was already in place and nothing
            // changed.
            FlipReport(true, false, true)
        } catch (e: Throwable) {
            var undone = true
            // Undo newest first, so the disables are reversed before the target's enable is, and a
            // launcher alias stays on throughout.
            for ((prev, enabled) in reversals.asReversed()) try {
                pm.setComponentEnabledSetting(
                    prev,
                    if (enabled) PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP,
                )
            } catch (e: Throwable) {
                undone = false // couldn't restore — report it, never call it clean
            }
            FlipReport(false, undone, true)
        }
    }

    /** Write the record for [packId]: active id, edition and timestamp, then full replace of
     *  the names map (keys absent from [names] are cleared; values clamped to 60 chars). */
    private fun writeRecord(
        p: SharedPreferences,
        packId: String,
        names: Map<String, String>,
        editionName: String,
        ts: Long,
    ) {
        val e = p.edit()
            .putString(KEY_ACTIVE, packId)
            .putString("edition", editionName)
            .putString(KEY_TS, ts.toString())
        // Clearing all known keys first lets names dropped from [names] disappear from the record.
        APP_PACKAGES.keys.forEach { e.remove(KEY_NAMES + it) }
        // Names are clamped here: a 70-char name is stored as its first 60 chars.
        names.forEach { (k, v) -> if (k in APP_PACKAGES) e.putString(KEY_NAMES + k, v.take(60)) }
        e.apply()
    }

    /**
     * Apply [packId] on THIS app: flip the launcher aliases first, then write the record
     * only if it differs from what is already stored.
     */
    fun applySelf(
        ctx: Context,
        packId: String,
        names: Map<String, String>,
        editionName: String,
        ts: Long = 0L,
    ): Result {
        try {
            val report = flipSelf(ctx, packId)
            // A failed flip leaves the record untouched.
            if (!report.ok) return Result.Failed(failMessage(report.undone))
            // This mirrors writeRecord's filter and 60-char clamp, so the comparison sees the same
            // map that would be stored.
            val post = names.filterKeys { it in APP_PACKAGES }
                .mapValues { it.value.take(60) }
            // Skip the write when the record already matches what would be written.
            val already = activePack(ctx) == packId &&
                edition(ctx) == editionName &&
                currentNames(ctx) == post &&
                activeTs(ctx) == ts
            if (!already) {
                val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                writeRecord(p, packId, names, editionName, ts)
            }
            return Result.Applied(packId, report.launcherTouched)
        } catch (e: Throwable) {
            // The state after an unexpected error is unknown, so it is never reported as clean.
            return Result.Failed(MSG_MESSY)
        }
    }

    /**
     * Adopt a design pack on THIS device: flip the launcher aliases, run [applyTheme], then
     * write the record. If [applyTheme] throws, the aliases are flipped back to the prior pack.
     */
    fun apply(
        ctx: Context,
        packId: String,
        names: Map<String, String>,
        editionName: String,
        applyTheme: () -> Unit,
    ): Result {
        try {
            // Read before the flip: the record still holds the old pack until the final write.
            val prior = activePack(ctx)
            val flip = flipSelf(ctx, packId)
            if (!flip.ok) return Result.Failed(failMessage(flip.undone))
            try {
                applyTheme()
            } catch (e: Throwable) {
                // Clean only if the roll-back really flipped back, or the flip touched nothing.
                val reverted = flipSelf(ctx, prior, packId).let { it.ok && (it.launcherTouched || !flip.launcherTouched) }
                val message = if (reverted) MSG_CLEAN else MSG_MESSY
                return Result.Failed(message)
            }
            // The record is written only after the theme applied, so a failure never records the
            // new pack.
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Unlike applySelf, the stamp is always the current time.
            writeRecord(p, packId, names, editionName, System.currentTimeMillis())
            return Result.Applied(packId, flip.launcherTouched)
        } catch (e: Throwable) {
            return Result.Failed(MSG_MESSY)
        }
    }

    /**
     * Put the design back to the [FALLBACK_PACK] default: aliases first, then [applyTheme],
     * then the default record with all custom names cleared. If [applyTheme] throws, the
     * aliases are flipped back to the prior pack.
     */
    fun revert(ctx: Context, applyTheme: () -> Unit): Result {
        try {
            val prior = activePack(ctx)
            val flip = flipSelf(ctx, FALLBACK_PACK)
            if (!flip.ok) return Result.Failed(failMessage(flip.undone))
            try {
                applyTheme()
            } catch (e: Throwable) {
                // Same rollback as in apply: the record still names [prior], so FALLBACK_PACK is
                // passed as the alias now on.
                val reverted = flipSelf(ctx, prior, FALLBACK_PACK).let { it.ok && (it.launcherTouched || !flip.launcherTouched) }
                val message = if (reverted) MSG_CLEAN else MSG_MESSY
                return Result.Failed(message)
            }
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An empty map clears every custom name.
            writeRecord(p, FALLBACK_PACK, emptyMap(), "Jin Dynasty", System.currentTimeMillis())
            return Result.Reverted(FALLBACK_PACK)
        } catch (e: Throwable) {
            return Result.Failed(MSG_MESSY)
        }
    }

    /** A readable name from a pack id: "hyper-mesh" → "Hyper Mesh". */
    private fun displayNameOf(packId: String): String =
        packId.split("-").joinToString(" ") { part -> part.replaceFirstChar { it.uppercase() } }

}
