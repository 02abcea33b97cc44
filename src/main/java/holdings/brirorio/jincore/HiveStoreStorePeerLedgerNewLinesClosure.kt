package holdings.brirorio.jincore

internal object HiveStoreStorePeerLedgerNewLinesClosure : (HiveLedgerRecord) -> CharSequence {
    override fun invoke(it: HiveLedgerRecord): CharSequence = it.line()
}
