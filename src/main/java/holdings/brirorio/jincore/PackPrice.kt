package holdings.brirorio.jincore

/** A v1 pack's price label in CSP. */
data class PackPrice(val csp: Long) {
    val free: Boolean get() = csp <= 0L
}
