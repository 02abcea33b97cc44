/*
 * Builds theme listings from ThemeCatalog, taking universe, price and layers from each theme's
 * pack when there is one, else from local fallbacks.
 */
package holdings.brirorio.jincore

/**
 * Theme catalog over the same `ThemeCatalog` the picker reads.
 */
object LocalThemeCatalog : ThemeSource {

    private val ALL_LAYERS = ThemeLayer.entries.toSet()

    override fun listings(): List<ThemeListing> =
        ThemeCatalog.all().map { t ->
            val pack = ThemeCatalog.pack(t.id)
            // The universe comes from the pack's universe name, then UNIVERSE by id, then "Jin
            // Dynasty". Without a pack, the price is 0 and all layers are listed.
            ThemeListing(
                id = t.id,
                name = t.name,
                universe = pack?.universe?.let(::universeName) ?: UNIVERSE[t.id] ?: "Jin Dynasty",
                blurb = t.blurb,
                priceCsp = pack?.price?.csp ?: 0L,
                layers = pack?.layers ?: ALL_LAYERS,
                installed = true,   // everything is free for now
            )
        }

    fun universeName(id: String) = when (id) {
        "jin" -> "Jin Dynasty"
        "three-kingdoms" -> "Three Kingdoms"
        else -> id.split('-').joinToString(" ") {
            // Unknown ids are title-cased per hyphen part, so "star-observatory" becomes "Star
            // Observatory".
            it.replaceFirstChar { c -> c.uppercase() }
        }
    }

    // Local fallbacks for well-known ids.
    private val UNIVERSE = mapOf(
        "jin" to "Jin Dynasty",
        "plain" to "Jin Dynasty",
        "space" to "Star Observatory",
        "porcelain" to "Porcelain Garden",
    )
}
