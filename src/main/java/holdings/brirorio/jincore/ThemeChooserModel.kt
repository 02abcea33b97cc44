package holdings.brirorio.jincore

/** Pure grouping/seleção do seletor de tema (testável). */
object ThemeChooserModel {

    /** Agrupa por universo (Jin Dynasty primeiro, depois alfabético). */
    fun grouped(listings: List<ThemeListing>): List<Pair<String, List<ThemeListing>>> =
        listings.groupBy { it.universe }
            .toList()
            .sortedWith(compareBy({ if (it.first == "Jin Dynasty") 0 else 1 }, { it.first }))

    /** Só temas que têm estilo para esta camada. */
    fun forLayer(listings: List<ThemeListing>, layer: ThemeLayer): List<ThemeListing> =
        listings.filter { layer in it.layers }

    fun priceLabel(l: ThemeListing): String =
        if (l.free) "Free" else "${l.priceCsp} CSP"

    /** Estado de uma camada: (idEscolhido-ou-herdado, sobreposto?). */
    fun layerState(c: ThemeChoice, layer: ThemeLayer): Pair<String, Boolean> =
        c.idFor(layer) to (c.layers[layer] != null && c.layers[layer] != c.base)

    fun withLayer(c: ThemeChoice, layer: ThemeLayer, id: String): ThemeChoice =
        if (id == c.base) c.copy(layers = c.layers - layer)
        else c.copy(layers = c.layers + (layer to id))

    fun withWhole(c: ThemeChoice, id: String, listings: List<ThemeListing>): ThemeChoice =
        if (listings.any { it.id == id && it.installed }) ThemeChoice(base = id) else c

    /** Nome da base, seguido das camadas sobrepostas: "base + camada: nome, ...". */
    fun summary(c: ThemeChoice, name: (String) -> String): String {
        val parts = ThemeLayer.entries.filter { layerState(c, it).second }
        return if (parts.isEmpty()) name(c.base)
        else name(c.base) + " + " + parts.joinToString(", ") { "${it.label.lowercase()}: ${name(c.idFor(it))}" }
    }
}
