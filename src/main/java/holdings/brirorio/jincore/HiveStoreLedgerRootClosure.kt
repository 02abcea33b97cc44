package holdings.brirorio.jincore

internal object HiveStoreLedgerRootClosure : (HiveLedgerRecord) -> CharSequence {
    override fun invoke(it: HiveLedgerRecord): CharSequence = it.recordHash
}
