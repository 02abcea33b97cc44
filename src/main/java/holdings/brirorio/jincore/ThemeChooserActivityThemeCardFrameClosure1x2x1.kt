package holdings.brirorio.jincore

internal object ThemeChooserActivityThemeCardFrameClosure1x2x1 : (ThemeLayer) -> CharSequence {
    override fun invoke(l: ThemeLayer) = l.label.lowercase()
}
