package holdings.brirorio.jincore

/** Installs the market entry from its source. */
internal class InstallMarketEntry(val activity: ThemeChooserActivity, val src: CourtThemeSource, val e: MarketEntry,
                            val choice: ThemeChoice) : () -> Unit {
    override fun invoke() {
        // Defers the install until this is invoked.
        activity.install(src, e, choice)
    }
}
