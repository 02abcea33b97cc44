package holdings.brirorio.jincore

/**
 * The summary a hive shares with a peer: what it holds and its ledger's tail.
 *
 * @param deviceId      the hive that produced this summary.
 * @param objectHashes  content hashes it holds.
 * @param objectsRoot   root over the held objects.
 * @param ledgerRecords count of ledger records.
 * @param ledgerTail    hash of the last ledger record.
 * @param ledgerRoot    root over the ledger records.
 */
data class HiveSummary(
    val deviceId: String,
    val objectHashes: List<String>,
    val objectsRoot: String,
    val ledgerRecords: Int,
    val ledgerTail: String,
    val ledgerRoot: String,
)
