package holdings.brirorio.jincore

/**
 * A typed result for the JSON HiveStoreClient calls. Callers can
 * pattern-match on [Ok] vs [Err] rather than guess JSON shapes.
 */
sealed class HiveResult<out T> {
    data class Ok<T>(val value: T, val status: Int) : HiveResult<T>()

    /**
     * A failed call with its HTTP [status], error [code] and [message].
     * [isNetwork] marks a transport failure.
     */
    data class Err(
        val status: Int,
        val code: String,
        val message: String,
        val isNetwork: Boolean = false,
    ) : HiveResult<Nothing>()

    val isOk: Boolean get() = this is Ok<*>

    /**
     * Null for Err, and also for an Ok holding a null value; use isOk to tell these apart.
     */
    fun valueOrNull(): T? = (this as? Ok<T>)?.value

    fun errorOrNull(): Err? = this as? Err
}
