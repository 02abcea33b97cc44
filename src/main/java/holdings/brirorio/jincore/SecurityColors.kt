package holdings.brirorio.jincore

/**
 * Security indicator colors, with one set for light surfaces and one
 * for dark ones.
 */
internal object SecurityColors {
    // Light.
    const val ON_LIGHT_OK = -0xeb93c5 // #146C3B
    /**
     * Negative literals are ARGB values with 0xFF alpha, e.g. -0xeb93c5 = 0xFF146C3B. This form
     * keeps them const.
     */
    const val ON_LIGHT_BAD = -0x4cd9e2 // #B3261E
    const val ON_LIGHT_WARN = -0x85b500 // #7A4B00
    const val ON_LIGHT_UNVERIFIED = -0x75c100 // #8A3F00
    // Dark.
    const val OK = -0x903069 // #6FCF97
    const val BAD = -0xf9db3 // #F0624D
    const val WARN = -0xd36b4 // #F2C94C
    const val UNVERIFIED = -0x60bd // #FF9F43

    /**
     * light selects the set meant for light surfaces.
     */
    fun ok(light: Boolean): Int = if (light) ON_LIGHT_OK else OK
    fun bad(light: Boolean): Int = if (light) ON_LIGHT_BAD else BAD
    fun warn(light: Boolean): Int = if (light) ON_LIGHT_WARN else WARN
    fun unverified(light: Boolean): Int = if (light) ON_LIGHT_UNVERIFIED else UNVERIFIED

    /** All four indicator colors: ok, bad, warn, unverified. */
    fun all(light: Boolean): List<Int> =
        listOf(ok(light), bad(light), warn(light), unverified(light))
}
