/*
 * Adds one row per theme layer to the given container, labelled "Custom" or "Follows the theme"
 * from the custom flag of ThemeChooserModel.layerState and showing the theme name for that state's
 * id. Tapping a row toggles activity.openLayer and calls render again. The open layer also gets a
 * horizontally scrolling strip of chips from forLayer, with the chip matching the current id
 * flagged. Tapping a chip saves a choice with that layer's id replaced.
 */
package holdings.brirorio.jincore

import android.widget.HorizontalScrollView
import android.widget.LinearLayout

internal class LayerRows(
    val choice: ThemeChoice,
    val activity: ThemeChooserActivity,
    val all: List<ThemeListing>,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        ThemeLayer.entries.forEach { l ->
            val (id, custom) = ThemeChooserModel.layerState(choice, l)
            activity.row(
                c, l.label,
                if (custom) "Custom" else "Follows the theme", ThemeCatalog.theme(id).name,
                {
                    // Tapping a layer row opens its chip strip; tapping it again closes it.
                    activity.openLayer = if (activity.openLayer == l) null else l
                    activity.render()
                }
            )
            // Since openLayer holds one value, at most one layer shows its strip.
            if (activity.openLayer == l) {
                val scroll = HorizontalScrollView(activity)
                scroll.isHorizontalScrollBarEnabled = false
                val strip = LinearLayout(activity)
                strip.orientation = LinearLayout.HORIZONTAL
                ThemeChooserModel.forLayer(all, l).forEach {
                    val chip = activity.chip(it.name, it.id == id, {
                        activity.save(ThemeChooserModel.withLayer(choice, l, it.id))
                    })
                    // -2 is WRAP_CONTENT; margins space chips rightward and below.
                    strip.addView(chip, LinearLayout.LayoutParams(
                        -2, -2).apply { setMargins(0, 0, activity.dp(8), activity.dp(8)) })
                }
                scroll.addView(strip)
                c.addView(scroll)
            }
        }
    }
}
