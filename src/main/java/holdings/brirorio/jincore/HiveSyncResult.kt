package holdings.brirorio.jincore

/** Outcome of a hive sync. */
data class HiveSyncResult(
    /** Files downloaded and stored locally. */
    val pulled: Int,
    /** Files uploaded to the court. */
    val pushed: Int,
    /** Objects not pulled because local storage was full. */
    val skippedNoRoom: Int,
    val bytesPulled: Long,
    val bytesPushed: Long,
    val peerDeviceId: String?,
    /** Objects the court reports holding. */
    val peerObjectCount: Int,
    /** Objects held locally after the sync. */
    val localObjectCount: Int,
    /** Objects still waiting to be synced. */
    val waitingCount: Int,
    val failures: List<HiveSyncFailure>,
    val summaryLine: String,
    val syncedAtMs: Long
) {
    /**
     * True when at least one failure is network-related, even if the others are not.
     */
    val hasNetworkFailure: Boolean get() = failures.any { it.isNetwork }
    /**
     * Only failures count, so objects skipped for lack of room still leave a sync ok.
     */
    val ok: Boolean get() = failures.isEmpty()
}
