package holdings.brirorio.jincore

/**
 * Process-scoped "the UI is on screen" flag. Memory-only, so it is lost on process death.
 */
object JinForeground {
    /**
     * Reads see writes from any thread. This does not make read-then-write atomic.
     */
    @Volatile
    var active: Boolean = false
}
