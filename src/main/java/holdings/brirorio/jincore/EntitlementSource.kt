package holdings.brirorio.jincore

/** Looks up the entitlement for a pack. */
interface EntitlementSource {
    /**
     * Returns null when the pack has no entitlement.
     */
    fun entitlementFor(packId: String): Entitlement?
}
