package holdings.brirorio.jincore

/**
 * Per-app first-launch theme default. When an app has no explicit, adopted
 * theme stack yet (identity "jin" + no layers — the factory-fresh state), it
 * adopts its brand's base theme instead of plain JIN.
 */
object ThemeDefaults {

    /** The brand-appropriate default base id per app. */
    val BY_APP = mapOf(
        JinApp.DASHEDGE to "dashedge",
    )

    /** The theme id [app] should default to at first launch, or null (plain JIN). */
    fun forApp(app: JinApp): String? = BY_APP[app]

    /**
     * The theme an app should actually render: the stored [c] unless it is
     * factory-fresh AND a brand [defaultId] is available according to [has],
     * in which case that base (with no layers).
     */
    fun effective(c: ThemeChoice, defaultId: String?, has: (String) -> Boolean): ThemeChoice =
        if (!c.explicit && c.base == "jin" && c.layers.isEmpty()
            && defaultId != null && has(defaultId)
        ) ThemeChoice(base = defaultId) else c
}
