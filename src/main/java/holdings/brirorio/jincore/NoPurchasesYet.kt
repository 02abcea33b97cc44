package holdings.brirorio.jincore

/** Placeholder source: nothing owned. */
object NoPurchasesYet : EntitlementSource {
    /**
     * Null for every id, so every paid pack reads as not owned.
     */
    override fun entitlementFor(packId: String): Entitlement? = null
}
