/*
 * Builds a rounded card from a pack's theme JSON: the theme's background and corner radius, an
 * accent border when active, a 72dp scenery strip and up to three names under it.
 */
package holdings.brirorio.jincore

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.TextView

/** A small preview of a design pack: its scenery and colors, with a few of its app names. */
object PackPreviewCard {
    /**
     * Any Throwable while parsing or building gives an empty View, so a pack that cannot be shown
     * yields a blank card instead of an exception.
     */
    fun view(ctx: Context, info: DesignPacks.Info, active: Boolean): View = try {
        val d = ctx.resources.displayMetrics.density
        val pack = (ThemePack.parse(info.themeJson, bundled = true) as? ThemePack.Result.Ok)?.pack
        val t = pack?.let { ThemePack.toTheme(it) } ?: Themes.JIN
        FrameLayout(ctx).apply {
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            background = GradientDrawable().apply {
                cornerRadius = t.radiusDp * d
                setColor(t.bg)
                if (active) setStroke((2 * d).toInt(), t.accent)
            }
            addView(SceneryView(ctx, pack?.scenery ?: Scenes.JIN), -1, (72 * d).toInt())
            addView(TextView(ctx).apply {
                text = info.names.values.take(3).joinToString(" · ")
                textSize = 12f; setTextColor(t.text); typeface = t.bodyFont
                // Both children sit at the FrameLayout's top-left corner, so the 80dp top padding
                // puts the names just below the 72dp scenery strip.
                setPadding((12 * d).toInt(), (80 * d).toInt(), (12 * d).toInt(), (10 * d).toInt())
            })
        }
    } catch (_: Throwable) {
        View(ctx)
    }
}
