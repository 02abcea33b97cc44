/*
 * Declares a one-method source that supplies the current theme listings.
 */
package holdings.brirorio.jincore

interface ThemeSource {
  fun listings(): List<ThemeListing>
}
