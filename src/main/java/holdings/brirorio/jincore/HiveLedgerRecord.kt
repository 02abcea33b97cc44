/*
 * Represents one hash-chained ledger entry and converts it between an ordered field map, a
 * canonical string and a parsed JSON line. unsignedOrdered fixes the field order; ordered and line
 * append recordHash at the end, while canonicalUnsigned leaves it out. fromLine parses a line and
 * passes the map to fromOrdered, which rebuilds the record.
 */
package holdings.brirorio.jincore

import java.util.LinkedHashMap

data class HiveLedgerRecord(
    val seq: Long,
    val ts: String,
    val op: String,
    val objectHash: String?,
    val manifestHash: String?,
    val size: Long,
    val chunks: Long,
    val deviceId: String,
    val via: String?,
    val extra: LinkedHashMap<String, Any?>,
    val prev: String,
    val recordHash: String,
) {
    /** Ledger record fields in canonical order, without its self-hash (recordHash). */
    fun unsignedOrdered(): LinkedHashMap<String, Any?> {
        var out = LinkedHashMap<String, Any?>()
        out["seq"] = seq; out["ts"] = ts; out["op"] = op
        out["objectHash"] = objectHash; out["manifestHash"] = manifestHash
        out["size"] = size; out["chunks"] = chunks; out["deviceId"] = deviceId
        // via is left out entirely when null, whereas a null objectHash or manifestHash still
        // appears as a null entry.
        if (via != null) out["via"] = via
        // Extra keys go after the fixed fields and before prev, in their stored order.
        for ((k, v) in extra) out[k] = v
        out["prev"] = prev
        return out
    }

    fun ordered(): LinkedHashMap<String, Any?> = unsignedOrdered().also { it["recordHash"] = recordHash }

    fun canonicalUnsigned(): String = HiveCanon.stringifyOrdered(unsignedOrdered())
    fun line(): String = HiveCanon.stringifyOrdered(ordered())

    companion object {
        @Throws(HiveStoreException::class)
        fun fromOrdered(m: Map<String, Any?>): HiveLedgerRecord {
            val known = setOf("seq", "ts", "op", "objectHash", "manifestHash", "size", "chunks", "deviceId", "via", "prev", "recordHash")
            val extra = linkedMapOf<String, Any?>()
            // Unknown keys are kept in input order so that line() emits them again.
            for ((k, v) in m) if (k !in known) extra[k] = v
            // Only a missing or non-numeric seq throws; other absent fields fall back to empty
            // strings, zero or null.
            return HiveLedgerRecord(
                seq = (m["seq"] as? Number)?.toLong() ?: throw HiveStoreException("ledger record has no seq", "BAD_LEDGER"),
                ts = m["ts"] as? String ?: "",
                op = m["op"] as? String ?: "",
                objectHash = m["objectHash"] as? String,
                manifestHash = m["manifestHash"] as? String,
                size = (m["size"] as? Number)?.toLong() ?: 0,
                chunks = (m["chunks"] as? Number)?.toLong() ?: 0,
                deviceId = m["deviceId"] as? String ?: "",
                via = m["via"] as? String,
                extra = extra,
                prev = m["prev"] as? String ?: "",
                recordHash = m["recordHash"] as? String ?: "",
            )
        }

        @Throws(HiveStoreException::class)
        fun fromLine(line: String): HiveLedgerRecord = fromOrdered(HiveJson.parseObject(line))
    }
}
