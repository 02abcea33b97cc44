package holdings.brirorio.jincore

/** A pack's colors layer. */
data class PackPalette(
    val bg: Int, val surface: Int, val surfaceHi: Int,
    val accent: Int, val onAccent: Int, val text: Int, val muted: Int,
    val ok: Int, val bad: Int,
    val light: Boolean,
)
