package holdings.brirorio.jincore

/** Membership of a glyph key in the closed glyph vocabulary: [ThemePack.GLYPH_KEYS]. */
internal object IsGlyphKey : (String) -> Boolean {
  /**
   * An exact, case-sensitive match.
   */
  override fun invoke(s: String): Boolean = s in ThemePack.GLYPH_KEYS
}
