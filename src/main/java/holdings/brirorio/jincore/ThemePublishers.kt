package holdings.brirorio.jincore

/** The allow-list of who may publish installable themes on the theme market. */
object ThemePublishers {
  /** Publishers permitted to ship installable themes. */
  val ALLOWED: Set<String> = setOf(
    "jin-council",
  )

  /**
   * A null publisher is denied; matching is exact and case-sensitive.
   */
  fun allowed(publisher: String?): Boolean = publisher != null && publisher in ALLOWED
}
