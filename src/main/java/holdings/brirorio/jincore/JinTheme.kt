/*
 * Holds one theme as immutable values: integer fields, two typefaces, title sizing, a corner
 * radius, layout, backdrop and entry modes, and glyph tables.
 */
package holdings.brirorio.jincore

import android.graphics.Typeface

/**
 * As a data class, copy() can derive a variant; light defaults to false.
 */
data class JinTheme(
    val id: String, val name: String, val blurb: String, val source: String,
    val bg: Int, val surface: Int, val surfaceHi: Int,
    val accent: Int, val onAccent: Int, val text: Int, val muted: Int,
    val ok: Int, val bad: Int,
    val titleFont: Typeface, val bodyFont: Typeface,
    val titleSize: Float, val titleCaps: Boolean,
    val radiusDp: Int,
    val layout: HomeLayout, val backdrop: Backdrop, val enter: Enter,
    val navGlyphs: List<String>?,
    val glyphs: Map<String, String>,
    val light: Boolean = false,
)
