package holdings.brirorio.jincore

import java.util.concurrent.CopyOnWriteArrayList

import jin.lang.JinLimitError

/**
 * One run's guard around a [JinHostBridge]: holds the script to the key-value and log
 * ceilings of [RuntimeLimits], and keeps the run's log lines (each also handed to the bridge).
 */
class GuardedBridgeHost(private val bridge: JinHostBridge, private val limits: RuntimeLimits) {
    /** Lines retained for this run; safe to read while the run's worker still writes. */
    val logs: MutableList<String> = CopyOnWriteArrayList()
    private var writes = 0

    /** Keeps at most [RuntimeLimits.maxLogLines] lines, each cut to [RuntimeLimits.maxLogLineChars]. */
    fun log(message: String) {
        if (logs.size >= limits.maxLogLines) return
        val line = message.take(limits.maxLogLineChars)
        logs.add(line)
        bridge.log(line)
    }

    /** An over-long key is never forwarded: it reads as absent. */
    fun kvGet(key: String): String? = if (key.length > limits.maxKvKeyChars) null else bridge.kvGet(key)

    fun kvSet(key: String, value: String) {
        if (key.length > limits.maxKvKeyChars) throw JinLimitError(0, "storage key too long")
        if (value.length > limits.maxKvValueChars) throw JinLimitError(0, "stored value too long")
        if (++writes > limits.maxKvWritesPerRun) throw JinLimitError(0, "too many storage writes")
        bridge.kvSet(key, value)
    }
}
