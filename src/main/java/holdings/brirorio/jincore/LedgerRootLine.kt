/*
 * Maps a HiveLedgerRecord to its recordHash as a reusable function value.
 */
package holdings.brirorio.jincore

internal object LedgerRootLine : (HiveLedgerRecord) -> CharSequence {
    override fun invoke(it: HiveLedgerRecord): CharSequence = it.recordHash
}
