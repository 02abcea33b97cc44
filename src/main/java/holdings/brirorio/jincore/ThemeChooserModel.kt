package holdings.brirorio.jincore

/** The theme chooser's pure grouping and selection (testable). */
object ThemeChooserModel {

    /** Groups by universe (Jin Dynasty first, then alphabetical). */
    fun grouped(listings: List<ThemeListing>): List<Pair<String, List<ThemeListing>>> =
        listings.groupBy { it.universe }
            .toList()
            .sortedWith(compareBy({ if (it.first == "Jin Dynasty") 0 else 1 }, { it.first }))

    /** Only the themes that style this layer. */
    fun forLayer(listings: List<ThemeListing>, layer: ThemeLayer): List<ThemeListing> =
        listings.filter { layer in it.layers }

    /**
     * "Free" wins whatever priceCsp holds.
     */
    fun priceLabel(l: ThemeListing): String =
        if (l.free) "Free" else "${l.priceCsp} CSP"

    /** A layer's state: (chosen-or-inherited id, overridden?). */
    fun layerState(c: ThemeChoice, layer: ThemeLayer): Pair<String, Boolean> =
        c.idFor(layer) to (c.layers[layer] != null && c.layers[layer] != c.base)

    /**
     * Picking the base id deletes the override instead of storing it, so the layer falls back to
     * inheriting from the base.
     */
    fun withLayer(c: ThemeChoice, layer: ThemeLayer, id: String): ThemeChoice =
        if (id == c.base) c.copy(layers = c.layers - layer)
        else c.copy(layers = c.layers + (layer to id))

    /**
     * Only an installed listing is accepted, and it resets every layer override; an unknown or
     * uninstalled id leaves the choice unchanged.
     */
    fun withWhole(c: ThemeChoice, id: String, listings: List<ThemeListing>): ThemeChoice =
        if (listings.any { it.id == id && it.installed }) ThemeChoice(base = id) else c

    /** The base's name, then the overridden layers: "base + layer: name, ...". */
    fun summary(c: ThemeChoice, name: (String) -> String): String {
        // Overridden layers follow ThemeLayer declaration order.
        val parts = ThemeLayer.entries.filter { layerState(c, it).second }
        return if (parts.isEmpty()) name(c.base)
        else name(c.base) + " + " + parts.joinToString(", ") { "${it.label.lowercase()}: ${name(c.idFor(it))}" }
    }
}
