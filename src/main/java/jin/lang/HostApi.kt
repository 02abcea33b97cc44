package jin.lang

/**
 * Host services available to scripts.  `GuardedHostApi` is an
 * implementation of this contract.
 */
interface HostApi {
    /**
     * Implementations may drop messages; GuardedHostApi discards them when no sink is injected.
     */
    fun log(msg: String)
    /** Returns the file text, or null when it is unavailable. */
    fun readFile(path: String): String?
    /** Caller-owned KV store. */
    fun kvGet(key: String): String?
    fun kvSet(key: String, value: String)
    /** Returns response body, null on any error/policy block. */
    fun fetch(url: String): String?
}
