/*
 * Maps a theme layer to its label text in lowercase.
 */
package holdings.brirorio.jincore

internal object LowercaseLayerLabel : (ThemeLayer) -> CharSequence {
    override fun invoke(l: ThemeLayer) = l.label.lowercase()
}
