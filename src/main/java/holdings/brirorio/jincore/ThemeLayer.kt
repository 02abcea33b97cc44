package holdings.brirorio.jincore

/** One swappable slice of a design. */
enum class ThemeLayer(val key: String, val label: String) {
    /**
     * Reordering these entries changes each ordinal and the entries' order.
     */
    SCENERY("scenery", "Scenery"),
    COLORS("colors", "Colors"),
    TYPE("type", "Type"),
    ICONS("icons", "Icons"),
    SHAPES("shapes", "Shapes");
}
