package holdings.brirorio.jincore

internal class ThemeChooserActivityMarketSectionClosure2x1(val f: ThemeChooserActivity, val src: CourtThemeSource) : () -> Unit {
    override fun invoke() { if (f.marketState != "loading") f.loadMarket(src) }   // refetch unless already in flight
}
