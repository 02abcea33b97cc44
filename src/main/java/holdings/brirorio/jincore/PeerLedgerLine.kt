/*
 * Maps a HiveLedgerRecord to its line() text as a reusable function value.
 */
package holdings.brirorio.jincore

internal object PeerLedgerLine : (HiveLedgerRecord) -> CharSequence {
    override fun invoke(it: HiveLedgerRecord): CharSequence = it.line()
}
