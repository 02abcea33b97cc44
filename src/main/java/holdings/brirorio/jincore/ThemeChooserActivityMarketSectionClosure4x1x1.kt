package holdings.brirorio.jincore

internal object ThemeChooserActivityMarketSectionClosure4x1x1 : (ThemeLayer) -> CharSequence {
    override fun invoke(l: ThemeLayer) = l.label.lowercase()
}
