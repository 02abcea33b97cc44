package holdings.brirorio.jincore

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import org.json.JSONArray

/**
 * Reads the user-chosen theme identity (base id + adopted layer stack)
 * from jinbrowser's `content://.../themes/choice` provider,
 * caches it, and decodes it to a [ThemeChoice]. This class only decides
 * *which* theme.
 */
object ThemeClient {
    const val AUTHORITY = "holdings.brirorio.jinbrowser.themes"
    const val URI = "content://$AUTHORITY/choice"
    const val URI_PACKS = "content://$AUTHORITY/packs"
    const val COLUMN = "choice"
    const val COLUMN_PACKS = "packs"

    private const val K = "theme.choice"
    private const val K_OWN = "theme.choice.own"

    fun kv(ctx: Context): KeyValue =
        StoreKey.prefs(ctx.getSharedPreferences("jin-theme", Context.MODE_PRIVATE)).also {
            // Seed the bundled packs on every access; failures are ignored.
            runCatching { DesignPacks.installBundledThemes(ctx) }
        }

    /**
     * Promote a stored choice to explicit once it differs from the
     * factory-fresh state (a non-"jin" base or any layers).
     */
    internal fun promotedChoice(raw: String?): ThemeChoice {
        val c = ThemeChoice.parse(raw)
        // A null raw stays the default; any stored value that departs from "jin" with no layers
        // counts as a deliberate pick.
        return if (raw != null && !c.explicit && (c.base != "jin" || c.layers.isNotEmpty()))
            c.copy(explicit = true) else c
    }

    private const val KP = "theme.packs"

    /**
     * Instant, offline-tolerant resolve from the local cache. Also installs
     * any cached signed design packs into [ThemeCatalog] and promotes the
     * stored choice (see [promotedChoice]).
     */
    fun cached(kv: KeyValue): ThemeChoice {
        runCatching {
            // A missing key reads as empty; malformed JSON stops installing the rest but still
            // resolves the choice.
            val a = JSONArray(kv.get(KP) ?: "[]")
            for (i in 0 until a.length()) ThemeCatalog.installSigned(a.getString(i))
        }
        return promotedChoice(kv.get(K))
    }

    /**
     * What to do with a pull result given the local recorded choice and
     * whether this app wrote it itself.
     *
     * - KEEP     — fresh is null, or local wins and is not this app's own write.
     * - AGREE    — fresh == local; `.own` can be cleared.
     * - ADOPT    — fresh is newer, or wins the tie.
     * - RESHARE  — local wins and is this app's own write: push it again so
     *              the sibling converges.
     */
    internal enum class ChoiceDecision { KEEP, AGREE, ADOPT, RESHARE }

    internal fun reconcileChoice(local: ThemeChoice, localRaw: String?,
                                 ownRaw: String?, fresh: ThemeChoice?): ChoiceDecision = when {
        fresh == null -> ChoiceDecision.KEEP
        fresh == local -> ChoiceDecision.AGREE
        else -> {
            // Own only when this app's write is still the stored value; an adoption clears `.own`,
            // so a later local write is never mistaken for one.
            val ownLocal = ownRaw != null && localRaw != null && ownRaw == localRaw
            when {
                // Newer stamp wins outright; on equal stamps an explicit choice beats an implicit
                // one, and any other tie goes to fresh.
                fresh.ts > local.ts -> ChoiceDecision.ADOPT
                fresh.ts < local.ts -> if (ownLocal) ChoiceDecision.RESHARE else ChoiceDecision.KEEP
                fresh.explicit && !local.explicit -> ChoiceDecision.ADOPT
                !fresh.explicit && local.explicit -> if (ownLocal) ChoiceDecision.RESHARE else ChoiceDecision.KEEP
                fresh.explicit && local.explicit -> ChoiceDecision.ADOPT
                else -> ChoiceDecision.ADOPT
            }
        }
    }

    internal enum class PackDecision { ADOPT_SHARED, RESHARE_MINE }

    /**
     * Pure pack-identity reconcile. The [shared] record wins unless this
     * app's own choice names the locally active pack and is at least as new
     * as both the fresh choice and the shared record.
     */
    internal fun reconcilePack(localActive: String, localTs: Long,
                               own: ThemeChoice?, fresh: ThemeChoice?,
                               shared: DesignPackSync.State): PackDecision = when {
        shared.activeId == localActive -> PackDecision.ADOPT_SHARED
        // A missing fresh choice counts as stamp 0, and equal stamps favour this app, e.g. own.ts
        // 500 against shared.ts 500 reshares.
        own != null && own.base == localActive &&
                own.ts >= (fresh?.ts ?: 0L) && own.ts >= shared.ts -> PackDecision.RESHARE_MINE
        else -> PackDecision.ADOPT_SHARED
    }

    /**
     * Live resolve — query jinbrowser's provider directly.
     * Null = unavailable.
     */
    fun fetchFromBrowser(ctx: Context): ThemeChoice? = try {
        // Only the first row is read; no row, a null cursor or a thrown error all mean
        // unavailable.
        ctx.contentResolver.query(Uri.parse(URI), arrayOf(COLUMN), null, null, null)
            ?.use { if (it.moveToFirst()) ThemeChoice.parse(it.getString(0)) else null }
    } catch (_: Exception) { null }

    /**
     * The signed design packs jinbrowser offers, or null if we can't ask
     * (provider absent / query failed) — caller keeps its last-known set.
     */
    fun fetchPacksFromBrowser(ctx: Context): List<String>? = try {
        ctx.contentResolver.query(Uri.parse(URI_PACKS),
            arrayOf(COLUMN_PACKS), null, null, null)?.use { c ->
            if (!c.moveToFirst()) null else {
                // A malformed payload lands in the catch and yields null, so the caller keeps its
                // cached packs.
                val a = JSONArray(c.getString(0))
                (0 until a.length()).map { a.getString(it) }
            }
        }
    } catch (_: Exception) { null }

    /**
     * On a background thread: merges jinbrowser's packs into the cache,
     * reconciles the pack identity with the shared record, then reconciles
     * the theme choice and reports changes through [onChange].
     */
    fun sync(ctx: Context, kv: KeyValue, onChange: (ThemeChoice) -> Unit) {
        Thread {
            // Packs: union by id with the cached set. A null fetch keeps the
            // last-known set; packs are (re)installed only when the set changed.
            val packsChanged = fetchPacksFromBrowser(ctx)?.let { fresh ->
                val local = try {
                    val a = JSONArray(kv.get(KP) ?: "[]")
                    (0 until a.length()).map { a.getString(it) }
                } catch (_: Exception) {
                    // An unreadable cache is treated as empty, so the fetched packs replace it.
                    emptyList()
                }
                val merged = ThemeCatalog.keepHighestPerId(local + fresh)
                val s = JSONArray(merged).toString()
                // Compares serialized text, so a first run with nothing stored and an empty fetch
                // still counts as changed once ("[]" vs null).
                val changed = s != kv.get(KP)
                if (changed) {
                    kv.put(KP, s)
                    for (m in merged) ThemeCatalog.installSigned(m)
                }
                changed
            } ?: false
            val fresh = fetchFromBrowser(ctx) // null = not on this device / failed
            // Pack-side failures must never skip the theme-choice reconcile below.
            val shared = runCatching { DesignPackSync.fetchState(ctx) }.getOrNull()
            val localRaw = kv.get(K)
            val ownRaw = kv.get(K_OWN)
            val local = promotedChoice(localRaw)
            run state@{
                // Without a shared record the pack step is skipped, but the choice reconcile still
                // runs.
                shared ?: return@state
                val own: ThemeChoice?
                val active: String
                val activeTs: Long
                try {
                    active = PackSwapManager.activePack(ctx)
                    own = ownRaw?.let { ThemeChoice.parse(it) }
                    activeTs = PackSwapManager.activeTs(ctx)
                } catch (_: Throwable) { return@state }
                when (reconcilePack(active, activeTs, own, fresh, shared)) {
                    PackDecision.ADOPT_SHARED -> {
                        runCatching {
                            PackSwapManager.applySelf(ctx, shared.activeId, shared.names,
                                shared.edition, shared.ts)
                        }
                    }
                    PackDecision.RESHARE_MINE -> {
                        runCatching {
                            val names = PackSwapManager.currentNames(ctx)
                            val edition = PackSwapManager.edition(ctx)
                            DesignPackSync.pushState(ctx, active, names, edition)
                        }
                        // Separate from the state push so one failing does not stop the other.
                        runCatching {
                            DesignPacks.get(ctx, active)?.let { DesignPackSync.pushThemePack(ctx, it.themeJson) }
                        }
                    }
                }
            }
            when (reconcileChoice(local, localRaw, ownRaw, fresh)) {
                ChoiceDecision.KEEP ->
                    if (packsChanged) onChange(local)
                ChoiceDecision.AGREE -> {
                    // Converged: clearing `.own` loses nothing since fresh == local.
                    kv.remove(K_OWN)
                    if (packsChanged) onChange(fresh ?: local)
                }
                ChoiceDecision.ADOPT -> {
                    // A null fresh always yields KEEP, so this branch always has fresh; the check
                    // only narrows the nullable type.
                    if (fresh != null) {
                        kv.put(K, fresh.toJson())
                        // The sibling's choice now owns the slot.
                        kv.remove(K_OWN)
                        onChange(fresh)
                    } else if (packsChanged) {
                        onChange(local)
                    }
                }
                ChoiceDecision.RESHARE -> {
                    // Re-push this app's own choice so the sibling converges.
                    if (localRaw != null) {
                        try {
                            ctx.contentResolver.update(Uri.parse(URI), ContentValues().apply {
                                put(COLUMN, localRaw)
                            }, null, null)
                        } catch (_: Exception) {
                        }
                    }
                    if (packsChanged) onChange(local)
                }
            }
        }.start()
    }

    /** Stores [c] as this app's explicit, freshly stamped choice and pushes
     *  it to jinbrowser in the background. Inside jinbrowser it goes
     *  straight to [ThemeStore]. */
    fun save(ctx: Context, c: ThemeChoice) {
        // Inside jinbrowser the store is written directly, with no stamping and no own-marker.
        if (ctx.packageName == "holdings.brirorio.jinbrowser") {
            ThemeStore.set(ctx, c); return
        }
        // Stamp now so newest-wins can reconcile against the sibling's stamp.
        val stamped = c.copy(explicit = true).copy(ts = System.currentTimeMillis())
        // Cache as this app's own-pushed choice.
        kv(ctx).put(K, stamped.toJson())
        // Identical raw strings in K and K_OWN mark the choice as this app's own until a sync
        // clears it.
        kv(ctx).put(K_OWN, stamped.toJson())
        // Fire-and-forget: the local cache already holds the choice, and a later sync reshares it
        // if the sibling stays older.
        Thread {
            try {
                ctx.contentResolver.update(Uri.parse(URI), ContentValues().apply {
                    put(COLUMN, stamped.toJson())
                }, null, null)
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * Like [save], but writes to jinbrowser's provider synchronously.
     * Returns true if the provider updated at least one row (always true
     * inside jinbrowser), false otherwise.
     */
    fun saveAndShare(ctx: Context, c: ThemeChoice): Boolean {
        if (ctx.packageName == "holdings.brirorio.jinbrowser") {
            ThemeStore.set(ctx, c); return true
        }
        val stamped = c.copy(explicit = true).copy(ts = System.currentTimeMillis())
        kv(ctx).apply { put(K, stamped.toJson()); put(K_OWN, stamped.toJson()) }
        return try {
            val rows = ctx.contentResolver.update(Uri.parse(URI), ContentValues().apply {
                put(COLUMN, stamped.toJson())
            }, null, null)
            // Zero rows or a thrown error, such as an absent provider, both yield false, but the
            // local cache is already written.
            rows > 0
        } catch (_: Exception) {
            false
        }
    }

    /** This app's current stack (literal base id). */
    fun current(ctx: Context): ThemeChoice =
        if (ctx.packageName == "holdings.brirorio.jinbrowser") ThemeStore.choice(ctx)
        else cached(kv(ctx))
}
