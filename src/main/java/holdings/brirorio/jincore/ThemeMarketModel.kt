package holdings.brirorio.jincore

/** Pure model for JinCore's #market theme shop. */
object ThemeMarketModel {

  /** The layers a listing declares it can re-skin, in canonical [ThemeLayer] order (stable
   *  button order — never the pack's HashSet order). */
  fun layerChoices(l: ThemeListing): List<ThemeLayer> = ThemeLayer.entries.filter { it in l.layers }

  /** Commit "this theme, to these layers": only the listing's DECLARED layers, then one
   *  [ThemeChooserModel.withLayer] each (per-layer-in-place — other layers and their picks
   *  untouched). An empty set is a no-op.
   *
   *  Uninstalled/unknown ids are a no-op. */
  fun applyLayers(c: ThemeChoice, id: String, layers: Set<ThemeLayer>,
    listings: List<ThemeListing>): ThemeChoice {
    // Only installed listings match; an unknown id returns c unchanged.
    val l = listings.firstOrNull { it.id == id && it.installed } ?: return c
    // Undeclared layers are dropped; each kept layer is applied in turn onto the running choice.
    return layers.filter { it in l.layers }.fold(c) { acc, ly -> ThemeChooserModel.withLayer(acc, ly, id) }
  }

  /** The status line for one listing row: installed > runtime gate reason (if any) > free >
   *  bought. Gate reasons are sentence-case'd; other strings pass through. */
  fun status(
    e: MarketEntry,
    installed: Boolean,
    entitlements: EntitlementSource = NoPurchasesYet,
  ): String =
    when {
      installed -> "Installed"
      // A gate reason outranks Free, e.g. "this publisher isn't on the allow-list" shows as "This
      // publisher isn't on the allow-list".
      ThemeMarketGate.blockedReason(e, entitlements) != null ->
        ThemeMarketGate.blockedReason(e, entitlements)!!.replaceFirstChar { it.uppercase() }
      e.free -> "Free"
      else -> "${e.priceCsp} CSP · bought"
    }

}
