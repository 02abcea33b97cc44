package holdings.brirorio.jincore

/** Installs the market entry from its source. */
internal class ThemeChooserActivityMarketSectionClosure4x1x3(val f: ThemeChooserActivity, val src: CourtThemeSource, val e: MarketEntry,
                            val choice: ThemeChoice) : () -> Unit {
    override fun invoke() {
        f.install(src, e, choice)
    }
}
