package holdings.brirorio.jincore

/** The spoof corpus: [ThemePack.SPOOF_RAW] folded through [ThemePack.normalizeForSpoof],
 *  so the gate scans normalized candidates against pre-normalized words. */
internal object NormalizedSpoofWords : () -> List<String> {
  /**
   * Recomputed on every call; nothing is cached.
   */
  override fun invoke(): List<String> = ThemePack.SPOOF_RAW.map { ThemePack.normalizeForSpoof(it) }
}
