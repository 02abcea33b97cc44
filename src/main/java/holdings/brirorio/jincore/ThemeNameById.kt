/*
 * Resolves a theme id to its display name through ThemeCatalog.
 */
package holdings.brirorio.jincore

internal object ThemeNameById : (String) -> String {
    override fun invoke(id: String) = ThemeCatalog.theme(id).name
}
