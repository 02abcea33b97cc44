package holdings.brirorio.jincore

/** One marketplace listing. */
data class MarketEntry(
    val id: String,               // marketplace pack id
    val name: String,
    val universe: String,
    val blurb: String,
    val publisher: String,
    val version: Int,
    val priceCsp: Long,
    val layers: Set<ThemeLayer>,
    val bytes: Int,
    val sha256: String,           // integrity pin
    val schema: String = "jin-theme-pack/1",
    val priceCents: Long = 0L,    // paid pack price in cents; 0 = not paid
) {
    /**
     * Free only if neither price is positive; a price in either currency makes it paid.
     */
    val free get() = priceCsp <= 0L && priceCents <= 0L
}
