/*
 * Keeps the latest sync summary as a JSON text and reads it back. toJson writes the fields in a
 * fixed key order through HiveCanon, with counts widened to Long, and fromJson narrows them back
 * to Int. load is the file-reading entry point, and it returns null instead of throwing.
 */
package holdings.brirorio.jincore

import java.io.File

/** The most recent sync summary, persisted as JSON. */
data class HiveSyncState(
    val lastSyncMs: Long,
    val summaryLine: String,
    val courtObjectCount: Int,
    val localObjectCount: Int,
    val waitingCount: Int,
    val pulled: Int,
    val pushed: Int,
    val note: String?
) {
    fun toJson(): String {
        // A linked map keeps insertion order, so the key order written here stays the same on
        // every call.
        val m = linkedMapOf<String, Any?>(
            "lastSyncMs" to lastSyncMs,
            "summaryLine" to summaryLine,
            "courtObjectCount" to courtObjectCount.toLong(),
            "localObjectCount" to localObjectCount.toLong(),
            "waitingCount" to waitingCount.toLong(),
            "pulled" to pulled.toLong(),
            "pushed" to pushed.toLong(),
            "note" to note
        )
        return HiveCanon.stringifyOrdered(m)
    }

    companion object {
        /**
         * A missing or non-numeric field becomes 0 or an empty string, while note stays null. Any
         * exception from parsing makes the whole result null.
         */
        fun fromJson(text: String): HiveSyncState? = try {
            val m = HiveJson.parseObject(text)
            HiveSyncState(
                lastSyncMs = (m["lastSyncMs"] as? Number)?.toLong() ?: 0L,
                summaryLine = m["summaryLine"] as? String ?: "",
                courtObjectCount = ((m["courtObjectCount"] as? Number)?.toLong() ?: 0L).toInt(),
                localObjectCount = ((m["localObjectCount"] as? Number)?.toLong() ?: 0L).toInt(),
                waitingCount = ((m["waitingCount"] as? Number)?.toLong() ?: 0L).toInt(),
                pulled = ((m["pulled"] as? Number)?.toLong() ?: 0L).toInt(),
                pushed = ((m["pushed"] as? Number)?.toLong() ?: 0L).toInt(),
                note = m["note"] as? String
            )
        } catch (_: Exception) {
            null
        }

        fun load(file: File): HiveSyncState? = try {
            // A missing file gives null, and so does a failed read.
            if (file.exists()) fromJson(file.readText()) else null
        } catch (_: Exception) {
            null
        }
    }
}
