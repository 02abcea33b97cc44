package holdings.brirorio.jincore

internal class ReloadMarket(val activity: ThemeChooserActivity, val src: CourtThemeSource) : () -> Unit {
    override fun invoke() { if (activity.marketState != "loading") activity.loadMarket(src) }   // refetch unless already in flight
}
