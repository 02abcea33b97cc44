package holdings.brirorio.jincore

/** Uses the market entry's pack for one more layer. */
internal class ThemeChooserActivityMarketSectionClosure4x1x6x1(
    val f: ThemeChooserActivity, val choice: ThemeChoice, val e: MarketEntry,
    val l: ThemeLayer, val all: List<ThemeListing>,
) : () -> Unit {
    override fun invoke() {
        f.save(ThemeMarketModel.applyLayers(choice, e.id, setOf(l), all))
    }
}
