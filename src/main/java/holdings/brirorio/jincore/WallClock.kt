/*
 * Supplies the current time in epoch milliseconds as a function-typed singleton.
 */
package holdings.brirorio.jincore

/** Wall-clock time source. */
internal object WallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
