package holdings.brirorio.jincore

/** Wall-clock time source. */
internal object HiveStoreClientClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
