package holdings.brirorio.jincore

/**
 * Outcome of storing an object: [Stored] on success, [Refused] when the
 * store was declined.
 */
sealed class HivePutResult {
    /**
     * Returned for both new and already-stored objects; only deduplicated tells them apart.
     */
    data class Stored(
        val manifest: HiveManifest,
        val record: HiveLedgerRecord,
        /** True when the object hash was already stored. */
        val deduplicated: Boolean,
    ) : HivePutResult()

    /** A declined store, with a reason and a machine-readable code. */
    data class Refused(val reason: String, val code: String) : HivePutResult()
}
