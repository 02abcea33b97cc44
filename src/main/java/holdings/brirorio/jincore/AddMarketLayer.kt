package holdings.brirorio.jincore

/** Uses the market entry's pack for one more layer. */
internal class AddMarketLayer(
    val activity: ThemeChooserActivity, val choice: ThemeChoice, val e: MarketEntry,
    val l: ThemeLayer, val all: List<ThemeListing>,
) : () -> Unit {
    override fun invoke() {
        // Passes a single-layer set, so only layer l switches to the entry's pack.
        activity.save(ThemeMarketModel.applyLayers(choice, e.id, setOf(l), all))
    }
}
