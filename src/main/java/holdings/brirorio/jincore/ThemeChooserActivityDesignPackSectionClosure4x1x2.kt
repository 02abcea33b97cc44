package holdings.brirorio.jincore

/** Applies the given design pack. */
internal class ThemeChooserActivityDesignPackSectionClosure4x1x2(val f: ThemeChooserActivity, val info: DesignPacks.Info) : () -> Unit {
    override fun invoke() { f.applyDesignPack(info.id) }
}
