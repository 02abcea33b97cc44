package holdings.brirorio.jincore

/** Outcome of re-hashing a stored object and cross-checking its ledger record. */
data class HiveVerifyResult(
    val ok: Boolean,
    val objectHash: String,
    val manifestHash: String?,
    val ledgerManifestHash: String?,
    val ledgerMatch: Boolean,
    val bytes: Long,
    val chunks: Int,
    val error: String?,
)
