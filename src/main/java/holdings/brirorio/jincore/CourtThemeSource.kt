package holdings.brirorio.jincore

/**
 * Fetches the public themes catalog from court and adapts it to [ThemeListing] rows for the
 * market screen.
 *
 *  - GET /v1/court/themes/catalog   → the catalog entries
 *  - GET /v1/court/themes/pack/<id> → the full theme-pack manifest JSON
 *
 * Only entries from [ThemePublishers.allowed] publishers are listed.
 *
 * Injectable [http] returns (status, body); the default fetch uses [JinResolver.get].
 * All failures degrade to an EMPTY market — never throw.
 */
class CourtThemeSource(
    private val http: (String) -> Pair<Int, String> = JinResolver::get,
    private val base: String = "https://themes.example",
    /** Whether a pack is already installed on the device (default: [ThemeCatalog.pack] != null). */
    private val isInstalled: (String) -> Boolean = { ThemeCatalog.pack(it) != null },
) : ThemeSource {

    // The id must start with a lowercase letter or digit and be 1–41 characters of [a-z0-9._-].
    // With no '/', it stays a single path segment.
    private val ID_OK = Regex("^[a-z0-9][a-z0-9._-]{0,40}$")

    fun entries(): List<MarketEntry> = try {
        // Any status other than 200, including redirects, gives an empty market.
        val (status, body) = http(base + CATALOG_PATH)
        // Filtering happens after parsing, so entries from disallowed publishers never reach
        // listings or pack fetches.
        if (status != 200) emptyList() else ThemeCatalogParser.parse(body).filter { ThemePublishers.allowed(it.publisher) }
    } catch (_: Exception) { emptyList() }

    /** The ThemeSource market contract: the court catalog as user-facing listings. Never throws
     *  (degrades to empty via [entries]). */
    override fun listings(): List<ThemeListing> = entries().map { toListing(it) }

    /** The pack manifest JSON for a catalog entry, or null on failure / invalid id. */
    fun fetchPack(entry: MarketEntry): String? = try {
        // An id that fails the regex gets null without any request being made.
        if (!ID_OK.matches(entry.id)) null else http(base + packPath(entry.id)).let { (st, b) -> if (st == 200) b else null }
    } catch (_: Exception) { null }

    /** Adapt to the user-facing [ThemeListing]: derive the universe display name, and ask the
     *  injectable [isInstalled] hook for the install badge. */
    fun toListing(e: MarketEntry): ThemeListing =
        ThemeListing(e.id, e.name, LocalThemeCatalog.universeName(e.universe), e.blurb, e.priceCsp, e.layers, isInstalled(e.id))

    companion object {
        const val CATALOG_PATH = "/v1/court/themes/catalog"
        fun packPath(id: String) = "/v1/court/themes/pack/$id"   // id is regex-gated before use
    }
}
