package holdings.brirorio.jincore

/** Publisher public keys, keyed by the publisher name.
 *
 *  [keyFor] returns the key only if the name is on the allow-list ([ThemePublishers]), so the
 *  name gate and the key lookup can't diverge: a removed publisher fails closed even if its key
 *  stays mapped.
 *
 *  [KEYS] is empty: no publisher key is bundled, so every lookup yields null until this map is
 *  populated. */
object ThemePublisherKeys {
  /** Keyed by publisher name, which [keyFor] gates on the allow-list. Empty: nothing is bundled. */
  val KEYS: Map<String, String> = mapOf()

  /** The pubkey for [author], only if [author] is on the allow-list — else null (fail closed). */
  fun keyFor(author: String): String? =
    if (ThemePublishers.allowed(author)) KEYS[author] else null
}
