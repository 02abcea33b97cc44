package holdings.brirorio.jincore

/**
 * Buying/installing a theme from the market is **high-risk**: a bad pack skins the
 * shared shell. So installing a #market theme fails **closed** behind this allow-list gate.
 *
 *  - ALLOW-LIST: only packs from listed [ThemePublishers] install.
 *  - SIZE CAP: packs are tiny (no bundled assets); a payload above the cap is
 *    rejected before parsing.
 *  - PAYMENT: free installs are allowed; priced packs are denied, and a pack that isn't
 *    free installs only with an entitlement that covers it.
 *
 * Every check fails closed, before the pack is selected and painted as a live theme.
 */
object ThemeMarketGate {

  /**
   * Allow carries a PaidApproval only for non-free packs and null for free ones, so callers can
   * tell an entitlement-backed install apart.
   */
  sealed class Decision {
    data class Allow(val approval: PaidApproval?) : Decision()
    data class Deny(val why: String) : Decision()
  }

  const val NOT_LISTED = "this publisher isn't on the allow-list"
  const val PURCHASES_CLOSED = "purchases aren't open yet"

  private val HEX64 = Regex("^[0-9a-f]{64}$")

  /**
   * Validate a paid/network theme install before its pack is selected+painted. FAILS CLOSED.
   * @param entry   the catalog listing (carries the publisher + declared price)
   * @param json    freshly-fetched pack JSON text
   * @param entitlements  where the buyer's purchase of this listing is looked up.
   *   Listings that aren't free and have no entitlement are DENIED.
   */
  fun check(
    entry: MarketEntry,
    json: String,
    entitlements: EntitlementSource = NoPurchasesYet,
  ): Decision {
    // 1. ALLOW-LIST on the listing's own publisher claim.
    if (!ThemePublishers.allowed(entry.publisher)) return Decision.Deny(NOT_LISTED)
    // 2. SIZE CAP on the payload — packs are tiny; fail closed on anything larger.
    if (json.length > 16 * 1024)
      // This counts UTF-16 chars, not bytes: the limit is 16384 chars, checked before any hashing
      // or parsing.
      return Decision.Deny("pack is too large")
    // 3. TRANSPORT INTEGRITY: the catalog carries sha256 for the pack; enforce it
    // before parsing.
    if (!HEX64.matches(entry.sha256) ||
        Signed.sha256Hex(json) != entry.sha256) {
      // The catalog hash must be exactly 64 lowercase hex chars, otherwise the install is denied
      // without comparing digests.
      return Decision.Deny("pack does not match the catalog")
    }
    // 4. WELL-FORMED: re-parse with effects disallowed.
    val pack = when (val parsed = ThemePack.parse(json, bundled = false)) {
      is ThemePack.Result.Ok -> parsed.pack
      is ThemePack.Result.Rejected -> return Decision.Deny(parsed.why)
    }
    if (pack.schema != entry.schema) return Decision.Deny("pack format does not match the catalog")
    if (pack.priceCents != entry.priceCents) return Decision.Deny("pack price does not match the catalog")
    // The price is matched against the catalog first, so a mismatch and an unsupported price give
    // different reasons.
    if (pack.priceCents > 0) return Decision.Deny("priced packs aren't supported yet")
    if (pack.id != entry.id) return Decision.Deny("pack id does not match the catalog")
    // A market pack may never reuse a bundled theme's id.
    if (pack.id in bundledIds) return Decision.Deny("id belongs to a bundled theme")
    if (pack.author != entry.publisher) return Decision.Deny("pack author does not match the publisher")
    if (pack.price.csp != entry.priceCsp) return Decision.Deny("pack price does not match the catalog")
    val approval = if (pack.price.free) null else {
      val entitlement = entitlements.entitlementFor(pack.id) ?: return Decision.Deny(PURCHASES_CLOSED)
      // The entitlement must name this pack and this exact hash, and must cover at least the
      // pack's price.
      if (entitlement.packId != pack.id ||
          entitlement.sha256 != entry.sha256 ||
          entitlement.priceCsp < pack.price.csp) {
        return Decision.Deny("purchase does not cover this pack")
      }
      PaidApproval(
        pack.id,
        entitlement.priceCsp,
        entry.sha256,
      )
    }
    return Decision.Allow(approval)
  }

  /** Listing-only deny reason for sorting/UI; install/select still calls [check]. */
  fun blockedReason(
    entry: MarketEntry,
    entitlements: EntitlementSource = NoPurchasesYet,
  ): String? =
    when {
      !ThemePublishers.allowed(entry.publisher) -> NOT_LISTED
      // This uses listing fields only, with no hash or parse, so null here doesn't promise check
      // will allow.
      entry.priceCents > 0 -> "priced packs aren't supported yet"
      !entry.free && entitlements.entitlementFor(entry.id) == null -> PURCHASES_CLOSED
      else -> null
    }

  /**
   * Parsed once, on first use; bundled packs that fail to parse add no id.
   */
  private val bundledIds: Set<String> by lazy {
    BundledPacks.ALL_JSON.mapNotNull { (ThemePack.parse(it, true) as? ThemePack.Result.Ok)?.pack?.id }.toSet()
  }

}
