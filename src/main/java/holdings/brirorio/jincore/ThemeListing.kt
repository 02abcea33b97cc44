package holdings.brirorio.jincore

/** The Theme-Center tile model for one theme pack (pure data). */
data class ThemeListing(
    val id: String,
    val name: String,
    val universe: String,
    val blurb: String,
    val priceCsp: Long,
    val layers: Set<ThemeLayer>,
    /** True = the pack is already installed in the catalogue. */
    val installed: Boolean,
) {
    /**
     * Zero or negative prices both count as free, e.g. priceCsp -1.
     */
    val free: Boolean get() = priceCsp <= 0
}
