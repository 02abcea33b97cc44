package holdings.brirorio.jincore

/**
 * Per-app scoping for a shared [JinHostBridge]: every key is stored under `<namespace>:`.
 *
 * Capabilities are inherited as-is. The namespace may only contain letters, digits, `-` or `_`,
 * so it can't be traversed out of.
 */
class NamespacedBridge(private val inner: JinHostBridge, namespace: String) : JinHostBridge {
    override val bridgeName: String = inner.bridgeName
    override val capabilities: Set<String> = inner.capabilities

    private val prefix: String = run {
        // Trim and lowercase first, so "Notes" and " notes " share one scope.
        val ns = namespace.trim().lowercase()
        require(ns.isNotEmpty() && ns.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            "namespace must be letters, digits, - or _"
        }
        "$ns:"
    }

    /**
     * Log lines are passed through without the namespace prefix.
     */
    override fun log(message: String) = inner.log(message)
    /**
     * Namespace "Notes" and key "draft" read inner key "notes:draft".
     */
    override fun kvGet(key: String): String? = inner.kvGet(prefix + key)
    override fun kvSet(key: String, value: String) = inner.kvSet(prefix + key, value)
}
