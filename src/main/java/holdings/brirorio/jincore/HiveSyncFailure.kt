package holdings.brirorio.jincore

/** A reason one stage of the sync did not complete. */
data class HiveSyncFailure(
    val step: String,
    val code: String,
    val message: String,
    val isNetwork: Boolean
)
