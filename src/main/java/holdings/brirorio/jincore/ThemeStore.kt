package holdings.brirorio.jincore

import android.content.Context
import org.json.JSONArray

/**
 * Jin Browser's own record of the shared theme: the choice and the admitted
 * packs, kept in the `jin-theme` preferences that [ThemeClient] reads.
 */
object ThemeStore {
    private const val K = "theme.choice"
    private const val KP = "theme.packs"

    /** The stored choice; the stored packs are installed on the way. */
    fun choice(ctx: Context): ThemeChoice = ThemeClient.cached(ThemeClient.kv(ctx))

    /** Records [c] as an explicit pick made now. */
    fun set(ctx: Context, c: ThemeChoice) {
        ThemeClient.kv(ctx).put(K, c.copy(explicit = true, ts = System.currentTimeMillis()).toJson())
    }

    /** Wears the whole theme [id]. */
    fun setBase(ctx: Context, id: String) = set(ctx, ThemeChoice(base = id))

    fun resolve(ctx: Context): ResolvedTheme = ThemeCatalog.resolve(choice(ctx))

    /**
     * Admits a third-party pack: null when installed and kept, else why not.
     * A priced pack needs an [approval] for this very pack text.
     */
    fun addPack(ctx: Context, json: String, approval: PaidApproval? = null): String? {
        val p = when (val r = ThemePack.parse(json)) {
            is ThemePack.Result.Ok -> r.pack
            is ThemePack.Result.Rejected -> return r.why
        }
        if (p.priceCents > 0) return ThemePack.PRICED_REFUSED
        if (!p.price.free && (approval == null || approval.packId != p.id ||
                approval.priceCsp < p.price.csp || approval.sha256 != Signed.sha256Hex(json)))
            return "purchase does not cover this pack"
        ThemeCatalog.installPack(json)?.let { return it }
        val kv = ThemeClient.kv(ctx)
        val old = runCatching { JSONArray(kv.get(KP) ?: "[]").let { a -> (0 until a.length()).map { a.getString(it) } } }
            .getOrDefault(emptyList())
        kv.put(KP, JSONArray(ThemeCatalog.keepHighestPerId(old + json)).toString())
        return null
    }
}
