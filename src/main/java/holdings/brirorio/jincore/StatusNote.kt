package holdings.brirorio.jincore

/** The color of a screen's one status line, from the host's security colors. */
object StatusNote {
    private val WARN = listOf("first", "didn't record")
    private val BAD = listOf("not ", "couldn't", "could not", "can't", "nothing was changed")

    fun color(note: String, light: Boolean): Int {
        val n = note.lowercase()
        return when {
            WARN.any { it in n } -> SecurityColors.warn(light)
            BAD.any { it in n } -> SecurityColors.bad(light)
            else -> SecurityColors.ok(light)
        }
    }
}
