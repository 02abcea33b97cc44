package holdings.brirorio.jincore

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

internal class ThemeChooserActivityBuildClosure5(
    val choice: ThemeChoice,
    val f: ThemeChooserActivity,
    val all: List<ThemeListing>,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        ThemeLayer.entries.forEach { l ->
            val (id, custom) = ThemeChooserModel.layerState(choice, l)
            f.row(
                c, l.label,
                if (custom) "Custom" else "Follows the theme", ThemeCatalog.theme(id).name,
                {
                    // Tapping a layer row opens its chip strip; tapping it again closes it.
                    f.openLayer = if (f.openLayer == l) null else l
                    f.render()
                }
            )
            if (f.openLayer == l) {
                val scroll = HorizontalScrollView(f)
                scroll.isHorizontalScrollBarEnabled = false
                val strip = LinearLayout(f)
                strip.orientation = LinearLayout.HORIZONTAL
                ThemeChooserModel.forLayer(all, l).forEach {
                    val chip = f.chip(it.name, it.id == id, {
                        f.save(ThemeChooserModel.withLayer(choice, l, it.id))
                    }) as View
                    strip.addView(chip, LinearLayout.LayoutParams(
                        -2, -2).apply { setMargins(0, 0, f.dp(8), f.dp(8)) })
                }
                scroll.addView(strip)
                c.addView(scroll)
            }
        }
    }
}
