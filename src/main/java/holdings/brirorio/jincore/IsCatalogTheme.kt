/*
 * Checks whether a theme id matches any entry from ThemeCatalog.all().
 */
package holdings.brirorio.jincore

object IsCatalogTheme : (String) -> Boolean {
    override fun invoke(id: String): Boolean = ThemeCatalog.all().any { it.id == id }
}
