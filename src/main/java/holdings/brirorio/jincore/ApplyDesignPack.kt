package holdings.brirorio.jincore

/** Applies the given design pack. */
internal class ApplyDesignPack(val activity: ThemeChooserActivity, val info: DesignPacks.Info) : () -> Unit {
    /**
     * Only the pack id is passed on; nothing else from Info is used here.
     */
    override fun invoke() { activity.applyDesignPack(info.id) }
}
