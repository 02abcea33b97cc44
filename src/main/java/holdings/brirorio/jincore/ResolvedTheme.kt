package holdings.brirorio.jincore

/** A [ThemeChoice] composed into what a screen paints: palette and type, and scenery. */
data class ResolvedTheme(val colors: JinTheme, val scene: SceneSpec, val choice: ThemeChoice)
