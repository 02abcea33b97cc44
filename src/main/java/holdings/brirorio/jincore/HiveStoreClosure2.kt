package holdings.brirorio.jincore

/** Wall-clock time source. */
internal object HiveStoreClosure2 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
