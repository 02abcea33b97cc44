package holdings.brirorio.jincore

import java.io.File
import java.io.IOException

/**
 * Where the guided join keeps its state: a small JSON file written tmp-then-rename, like
 * [HiveSyncState]. A missing or unreadable file reads as [HiveJoinState.NOT_JOINED].
 */
class HiveJoinStateStore(private val file: File) {

    /** One reading of the join state. [sendState] is SENDING, SENT or FAILED once a send began. */
    data class Snapshot(
        val state: HiveJoinState = HiveJoinState.NOT_JOINED,
        val pairingCode: String? = null,
        val pairingCodeHash: String? = null,
        val codeShownAtMs: Long = 0,
        val sendState: String? = null,
        val sendMessage: String? = null,
        val joinedAtMs: Long = 0,
    )

    companion object {
        fun fileFor(storeDir: File): File = File(storeDir, "join-state.json")
    }

    @Synchronized
    fun read(): Snapshot = try {
        // Any failure gives the defaults, i.e. NOT_JOINED: a missing file, bad JSON, or an unknown
        // or absent state.
        val m = HiveJson.parseObject(file.readText())
        Snapshot(
            state = HiveJoinState.valueOf(m["state"] as String),
            pairingCode = m["pairingCode"] as? String,
            pairingCodeHash = m["pairingCodeHash"] as? String,
            codeShownAtMs = (m["codeShownAtMs"] as? Number)?.toLong() ?: 0,
            sendState = m["sendState"] as? String,
            sendMessage = m["sendMessage"] as? String,
            joinedAtMs = (m["joinedAtMs"] as? Number)?.toLong() ?: 0,
        )
    } catch (_: Exception) {
        Snapshot()
    }

    /** A code is on screen: state CODE_SHOWN, the send state cleared. */
    @Synchronized @Throws(IOException::class)
    fun markCodeShown(code: String, codeHash: String, nowMs: Long) =
        write(read().copy(state = HiveJoinState.CODE_SHOWN, pairingCode = code, pairingCodeHash = codeHash,
            codeShownAtMs = nowMs, sendState = null, sendMessage = null))

    /** Records the send sub-state and its text; the join state stays as it is. */
    @Synchronized @Throws(IOException::class)
    fun markSendState(state: String, message: String) = write(read().copy(sendState = state, sendMessage = message))

    /**
     * Keeps the pairing code and the send state as they were.
     */
    @Synchronized @Throws(IOException::class)
    fun markJoined(nowMs: Long) = write(read().copy(state = HiveJoinState.JOINED, joinedAtMs = nowMs))

    /**
     * Every mark* call reads, copies and writes under this instance's lock, so concurrent marks
     * don't lose each other's fields.
     */
    @Synchronized
    private fun write(s: Snapshot) {
        // Keys are written in a fixed order, so the same snapshot always gives the same file text;
        // nulls are written as they are.
        val text = HiveCanon.stringifyOrdered(linkedMapOf(
            "state" to s.state.name, "pairingCode" to s.pairingCode, "pairingCodeHash" to s.pairingCodeHash,
            "codeShownAtMs" to s.codeShownAtMs, "sendState" to s.sendState, "sendMessage" to s.sendMessage,
            "joinedAtMs" to s.joinedAtMs,
        ))
        file.parentFile?.mkdirs()
        // The temp file sits next to the target, so the rename stays on one filesystem.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(text)
        // A failed rename leaves the previous file in place, and the caller gets an IOException.
        if (!tmp.renameTo(file)) throw IOException("could not save ${file.name}")
    }
}
