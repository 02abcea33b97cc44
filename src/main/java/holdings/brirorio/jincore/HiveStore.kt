/*
 * Keeps objects on local disk, addressed by content hash. put copies an input stream to a spool
 * file while hashing it, cuts the spool into 256 KiB chunks stored under their own SHA-256, checks
 * the new bytes against the quota and the free-space floor, then hands a canonical manifest to
 * admitManifestRaw, which publishes it and appends one hash-chained ledger record. get and verify
 * walk a manifest's chunk list and re-hash every chunk and the whole object. Every file write goes
 * through writeAtomic, which accepts an existing path only when its bytes are identical. The
 * parsed ledger and its tail hash are cached per instance by loadLedger, and the mutating methods
 * are @Synchronized on the instance.
 */
package holdings.brirorio.jincore

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlin.math.min

/**
 * A phone-local content-addressed object store.
 *
 * On-disk layout (all files added atomically via write-tmp -> fsync -> rename):
 *
 *   <root>/chunks/sha256/<aa>/<bb>/<hash>            raw chunk bytes (self-verifying)
 *   <root>/manifests/sha256/<aa>/<bb>/<objecthash>.json
 *   <root>/index/ledger.jsonl                        append-only, hash-chained records
 *   <root>/index/peer-ledgers/                       verified ledgers of other devices
 *   <root>/tmp/                                      rename staging
 *
 * Invariants enforced here
 * - Chunks are exactly 256 KiB with only the final chunk short; an empty
 *   object is stored as one zero-size chunk whose hash is SHA-256 of empty bytes.
 * - Bytes are never silently overwritten: same hash => same bytes; a name
 *   collision with different content is a hard error.
 * - A device's declared quota can never consume the reserved free-space
 *   floor (>= 2,000,000,000 phone-local bytes always stay free).
 * - Every stored object gains exactly one hash-chained ledger record.
 *
 * Objects are stored as opaque bytes — this layer never inspects or
 * re-encrypts content.
 */
class HiveStore(
    val rootDir: File,
    val deviceId: String,
    /** User-set logical hive quota. */
    val declaredQuotaBytes: Long = DEFAULT_QUOTA_BYTES,
    private val freeSpaceProvider: () -> Long = UsableSpace(rootDir),
    private val clockMs: () -> Long = WallClock,
) {
    /**
     * Constants and stateless helpers. The manifest parse and build functions here need no store
     * instance.
     */
    companion object {
        /**
         * 262,144 bytes. put cuts objects at this size, and validateManifest requires every chunk
         * except the last to be exactly this long.
         */
        const val CHUNK_SIZE = 256 * 1024
        const val EMPTY_SHA256 = ""
        /**
         * refusalFor compares this with the free space that would remain after the new bytes are
         * written.
         */
        const val RESERVE_FLOOR_BYTES = 2_000_000_000L
        /**
         * Caps the chunk list that validateManifest accepts. At 262,144 bytes per chunk, 100,000
         * chunks cover at most 26,214,400,000 bytes.
         */
        const val MAX_MANIFEST_CHUNKS = 100_000
        /**
         * Equals 2^31 bytes; used when the constructor is given no quota.
         */
        const val DEFAULT_QUOTA_BYTES = 2_147_483_648L // 2 GiB
        /**
         * The prev value of the first record in any chain, and the starting value of ledgerTail.
         */
        const val GENESIS = "GENESIS"

        /**
         * Hashes the bytes in one call and renders the digest through HiveHex.hex, the same
         * rendering that put and get use for whole-object hashes.
         */
        fun sha256Hex(bytes: ByteArray): String =
            HiveHex.hex(MessageDigest.getInstance("SHA-256").digest(bytes))

        /**
         * Hashes the UTF-8 encoding of the text; used for peer file names and for the ledger and
         * object roots.
         */
        fun sha256Hex(text: String): String = sha256Hex(text.toByteArray(Charsets.UTF_8))

        /**
         * Parses a manifest without admitting the object to the local store.
         */
        fun parseManifestStatic(raw: ByteArray): HiveManifest {
            // The manifest is decoded into a map by HiveJson, and fields are read by key. Key
            // order in the input does not matter here, only in buildManifestBytesStatic.
            val root = HiveJson.parseObject(String(raw, Charsets.UTF_8))
            // Only a missing or non-array chunks field, or a non-object chunk entry, fails at
            // parse time. Every other missing field gets a default that validateManifest later
            // rejects.
            val chunksRaw = root["chunks"] as? List<*>
                ?: throw HiveStoreException("manifest chunks must be an array", "BAD_MANIFEST")
            val chunks = chunksRaw.map { c ->
                val o = c as? Map<*, *>
                    ?: throw HiveStoreException("manifest chunk must be an object", "BAD_MANIFEST")
                // A missing hash becomes an empty string and a missing size becomes -1. Neither
                // passes the per-chunk checks in validateManifest.
                HiveChunkRef(
                    hash = o["hash"] as? String ?: "",
                    size = (o["size"] as? Number)?.toLong() ?: -1L,
                )
            }
            // raw keeps the exact input bytes, so admitManifestRaw and verify can hash the
            // manifest as it was written rather than as it was parsed. chunkSize falls back to
            // CHUNK_SIZE when absent.
            return HiveManifest(
                schema = root["schema"] as? String ?: "",
                objectHash = root["objectHash"] as? String ?: "",
                size = (root["size"] as? Number)?.toLong() ?: -1L,
                chunkSize = (root["chunkSize"] as? Number)?.toLong() ?: CHUNK_SIZE.toLong(),
                chunks = chunks,
                name = root["name"] as? String ?: "",
                kind = root["kind"] as? String ?: "",
                classification = root["classification"] as? String ?: "",
                storedRepresentation = root["storedRepresentation"] as? String ?: "",
                sourceDeviceId = root["sourceDeviceId"] as? String ?: "",
                createdAt = root["createdAt"] as? String ?: "",
                raw = raw,
            )
        }

        /** Builds the exact manifest bytes Android writes locally. */
        fun buildManifestBytesStatic(
            objectHash: String,
            size: Long,
            chunks: List<HiveChunkRef>,
            name: String,
            kind: String,
            classification: String,
            storedRepresentation: String,
            sourceDeviceId: String,
            createdAtIso: String,
        ): ByteArray {
            // Field order is fixed: the manifest hash is taken over these exact bytes.
            val sb = StringBuilder()
            // Each string value passes through HiveCanon.escape. Numbers are appended as plain
            // decimal text.
            sb.append("{\"schema\":").append(HiveCanon.escape("jin-hive-object/1"))
            sb.append(",\"objectHash\":").append(HiveCanon.escape(objectHash))
            sb.append(",\"size\":").append(size)
            // Always writes the CHUNK_SIZE constant; callers cannot choose a different chunk size.
            sb.append(",\"chunkSize\":").append(CHUNK_SIZE)
            sb.append(",\"chunks\":[")
            // A comma goes before every element except the first, so an empty list yields [] and
            // one chunk yields a single object with no commas.
            chunks.forEachIndexed { i, c ->
                if (i > 0) sb.append(',')
                sb.append("{\"hash\":").append(HiveCanon.escape(c.hash))
                    .append(",\"size\":").append(c.size).append('}')
            }
            sb.append("],\"name\":").append(HiveCanon.escape(name))
            sb.append(",\"kind\":").append(HiveCanon.escape(kind))
            sb.append(",\"classification\":").append(HiveCanon.escape(classification))
            sb.append(",\"storedRepresentation\":").append(HiveCanon.escape(storedRepresentation))
            sb.append(",\"sourceDeviceId\":").append(HiveCanon.escape(sourceDeviceId))
            sb.append(",\"createdAt\":").append(HiveCanon.escape(createdAtIso))
            sb.append('}')
            // Encoded as UTF-8. sha256Hex of these bytes is the manifestHash that admitManifestRaw
            // puts in the ledger.
            return sb.toString().toByteArray(Charsets.UTF_8)
        }
    }

    /**
     * Chunks and manifests are sharded two directory levels deep by the first four hex characters
     * of their hash (see shardFile).
     */
    val chunksDir = File(rootDir, "chunks/sha256")
    val manifestsDir = File(rootDir, "manifests/sha256")
    val indexDir = File(rootDir, "index")
    val peerLedgersDir = File(indexDir, "peer-ledgers")
    val tmpDir = File(rootDir, "tmp")
    val ledgerFile = File(indexDir, "ledger.jsonl")

    /**
     * Null until loadLedger first succeeds. After that it is the cached list, which appendLedger
     * replaces after each append.
     */
    private var ledgerRecords: List<HiveLedgerRecord>? = null
    /**
     * The recordHash of the last own-ledger record, or GENESIS when that ledger is empty. It is
     * only current after loadLedger has run, which is why ledgerTail() and appendLedger both call
     * loadLedger first.
     */
    private var ledgerTail: String = GENESIS

    /**
     * Construction touches the disk: it creates the directories and, if missing, an empty ledger
     * file.
     */
    init {
        ensureLayout()
    }

    @Synchronized
    fun ensureLayout() {
        // mkdirs is a no-op for directories that already exist, so ensureLayout can be called
        // again at any time.
        chunksDir.mkdirs()
        manifestsDir.mkdirs()
        indexDir.mkdirs()
        peerLedgersDir.mkdirs()
        tmpDir.mkdirs()
        // An empty ledger is created only when none exists. An existing ledger is never truncated
        // here.
        if (!ledgerFile.exists()) {
            ledgerFile.writeText("")
            fsyncFile(ledgerFile)
        }
    }

    private fun shardFile(base: File, hash: String, suffix: String = ""): File {
        // For example, a hash starting "abcd" maps to base/ab/cd/<hash><suffix>. A hash shorter
        // than four characters makes substring throw.
        return File(File(File(base, hash.substring(0, 2)), hash.substring(2, 4)), hash + suffix)
    }

    fun chunkFile(hash: String): File = shardFile(chunksDir, hash)
    fun manifestFile(objectHash: String): File = shardFile(manifestsDir, objectHash, ".json")

    /**
     * Opening in append mode leaves the contents untouched while giving access to the descriptor
     * for sync. Any exception is swallowed.
     */
    private fun fsyncFile(f: File) {
        try {
            FileOutputStream(f, true).use { it.fd.sync() }
        } catch (_: Exception) {
            // best-effort; failures are ignored
        }
    }

    /** Atomic write: temp -> fsync -> rename. Returns true if a new file was created (false = identical bytes already present). */
    @Synchronized
    fun writeAtomic(dest: File, data: ByteArray): Boolean {
        // An existing destination is read and compared in full. Identical bytes return false with
        // nothing written; different bytes throw CONTENT_COLLISION. Re-storing the same chunk or
        // manifest is therefore harmless.
        if (dest.exists()) {
            if (!dest.readBytes().contentEquals(data)) {
                throw HiveStoreException("content collision or corruption at ${dest.name}", "CONTENT_COLLISION")
            }
            return false
        }
        dest.parentFile?.mkdirs()
        // The temp name combines nanoTime with the thread id. It lives under rootDir/tmp, on the
        // same tree as the destination, so renameTo can move it.
        val tmp = File(tmpDir, "${System.nanoTime()}-${Thread.currentThread().id}.tmp")
        tmp.writeBytes(data)
        // The temp data is forced to storage before the rename, so the destination name only ever
        // points at synced bytes.
        FileOutputStream(tmp, true).use { it.fd.sync() }
        // renameTo reports failure by returning false. In that case the bytes are written straight
        // to dest, synced best-effort, and the temp file is removed.
        if (!tmp.renameTo(dest)) {
            // rename failed: fall back to copying
            dest.writeBytes(tmp.readBytes())
            fsyncFile(dest)
            tmp.delete()
        }
        // True means a new file was created by either route.
        return true
    }

    private fun moveAtomic(source: File, dest: File): Boolean {
        if (dest.exists()) {
            if (!dest.readBytes().contentEquals(source.readBytes())) {
                throw HiveStoreException("content collision or corruption at ${dest.name}", "CONTENT_COLLISION")
            }
            source.delete()
            return false
        }
        dest.parentFile?.mkdirs()
        fsyncFile(source)
        if (!source.renameTo(dest)) {
            dest.writeBytes(source.readBytes())
            fsyncFile(dest)
            source.delete()
        }
        return true
    }

    // MARK: ledger

    @Synchronized
    fun loadLedger(): List<HiveLedgerRecord> {
        // Once cached, the same list is returned without re-reading or re-verifying the file.
        ledgerRecords?.let { return it }
        val records = mutableListOf<HiveLedgerRecord>()
        if (ledgerFile.exists()) {
            val content = ledgerFile.readText()
            if (content.isNotBlank()) {
                // The content is trimmed and split on newlines. Blank lines are skipped, and each
                // remaining line is parsed by HiveLedgerRecord.fromLine.
                for (line in content.trim().split('\n')) {
                    if (line.isBlank()) continue
                    records.add(HiveLedgerRecord.fromLine(line))
                }
            }
        }
        // The whole own chain is verified without pinning a device. Any break throws before the
        // cache is set, so ledgerRecords stays null and the next call re-reads the file.
        ledgerTail = verifyLedgerChain(records, null)
        ledgerRecords = records
        return records
    }

    /** Walks [records] checking seq/prev/deviceId contiguity and each
     *  record's own hash — refuses the whole chain on any break. Returns
     *  the tail hash. [expectedDeviceId] non-null additionally pins every
     *  record to one device. */
    fun verifyLedgerChain(
        records: List<HiveLedgerRecord>,
        expectedDeviceId: String?,
    ): String {
        // Verification always starts from GENESIS, so a chain must be passed from its first
        // record, never as a suffix.
        var prev = GENESIS
        for ((i, r) in records.withIndex()) {
            // seq must run 1, 2, 3 … by position. For example, the third record in the list must
            // carry seq 3.
            val seq = (i + 1).toLong()
            if (r.seq != seq) {
                throw HiveStoreException("ledger sequence mismatch at line $seq", "BAD_LEDGER")
            }
            if (r.prev != prev) {
                throw HiveStoreException("ledger prev mismatch at line $seq", "BAD_LEDGER")
            }
            if (expectedDeviceId != null && r.deviceId != expectedDeviceId) {
                throw HiveStoreException("ledger device mismatch at line $seq", "BAD_LEDGER")
            }
            // The record's hash is recomputed from canonicalUnsigned and compared with the stored
            // recordHash. The stored value is then used as the next record's expected prev.
            if (sha256Hex(r.canonicalUnsigned()) != r.recordHash) {
                throw HiveStoreException("ledger record hash mismatch at line $seq", "BAD_LEDGER")
            }
            prev = r.recordHash
        }
        // An empty list returns GENESIS.
        return prev
    }

    /** SHA-256 over the concatenated per-record lines of [records]. */
    fun ledgerRoot(records: List<HiveLedgerRecord>): String =
        sha256Hex(records.joinToString("") { HiveStoreIdentity.ledgerRootLine(it) })

    /**
     * Append one chained record. [extra] adds further fields to the record,
     * in its own order, after the fixed fields.
     */
    @Synchronized
    fun appendLedger(
        op: String,
        objectHash: String,
        manifestHash: String,
        size: Long,
        chunks: Long,
        via: String?,
        extra: LinkedHashMap<String, Any?>? = null,
    ): HiveLedgerRecord {
        // loadLedger verifies the on-disk chain and sets ledgerTail before the new record is
        // linked to it.
        val existing = loadLedger().toMutableList()
        // With 4 records already stored, the new record gets seq 5.
        val seq = existing.size + 1L
        val ts = HiveStoreIdentity.isoNowMillis(clockMs())
        // linkedMapOf keeps insertion order, and stringifyOrdered serialises in that order, so the
        // order of these puts is part of what recordHash covers.
        val unsigned = linkedMapOf<String, Any?>(
            "seq" to seq,
            "ts" to ts,
            "op" to op,
            "objectHash" to objectHash,
            "manifestHash" to manifestHash,
            "size" to size,
            "chunks" to chunks,
            "deviceId" to deviceId,
        )
        // via is included only when non-null; a null via leaves the key out entirely rather than
        // writing null.
        if (via != null) unsigned["via"] = via
        if (extra != null) for ((k, v) in extra) unsigned[k] = v
        // prev is added after the fixed fields, via and extra, making it the last field that the
        // hash covers.
        unsigned["prev"] = ledgerTail
        // recordHash covers every field except itself. The stored line is the same map with
        // recordHash appended at the end.
        val recordHash = sha256Hex(HiveCanon.stringifyOrdered(unsigned))
        val recordWithHash = LinkedHashMap(unsigned)
        recordWithHash["recordHash"] = recordHash
        val line = HiveCanon.stringifyOrdered(recordWithHash)

        // The line is appended and synced before the cache and tail change. If the write throws,
        // the in-memory state still matches the last good record.
        FileOutputStream(ledgerFile, true).use { out ->
            out.write((line + "\n").toByteArray(Charsets.UTF_8))
            out.fd.sync()
        }

        // prev is taken from ledgerTail before it is advanced below, so the returned record links
        // to the previous tail.
        val record = HiveLedgerRecord(
            seq = seq, ts = ts, op = op, objectHash = objectHash,
            manifestHash = manifestHash, size = size, chunks = chunks,
            deviceId = deviceId, via = via, extra = extra ?: linkedMapOf(),
            prev = ledgerTail, recordHash = recordHash,
        )
        existing.add(record)
        ledgerRecords = existing
        // Advancing the tail last keeps the next append chained to this record.
        ledgerTail = recordHash
        return record
    }

    /**
     * Calls loadLedger so the field is populated (or the chain rejected) before it is returned.
     */
    fun ledgerTail(): String {
        loadLedger()
        return ledgerTail
    }

    /**
     * Returns a copy, so callers cannot change the cached list.
     */
    fun ledgerRecords(): List<HiveLedgerRecord> = loadLedger().toList()

    /**
     * One JSONL file per remote device under `indexDir/peer-ledgers/`,
     * kept apart from this device's own `index/ledger.jsonl`.
     */
    private fun peerLedgerFile(peerDeviceId: String): File {
        // An id of 1 to 64 letters, digits, underscores or hyphens is used as the file name as is;
        // any other id is replaced by its SHA-256 hex. For example, "phone-2" gives phone-2.jsonl,
        // while an id containing '/' becomes a hash.
        val safeName = if (peerDeviceId.matches(Regex("^[A-Za-z0-9_-]{1,64}$"))) {
            peerDeviceId
        } else {
            sha256Hex(peerDeviceId)
        }
        return File(peerLedgersDir, "$safeName.jsonl")
    }

    /** The records stored for [peerDeviceId], in file order. */
    fun readPeerLedger(peerDeviceId: String): List<HiveLedgerRecord> {
        // A missing or blank file reads as an empty list. Records read here are parsed but not
        // re-verified.
        val f = peerLedgerFile(peerDeviceId)
        if (!f.exists()) return emptyList()
        val content = f.readText()
        if (content.isBlank()) return emptyList()
        return content.trim().split('\n').filter { it.isNotBlank() }.map {
            HiveLedgerRecord.fromLine(it)
        }
    }

    /**
     * Verify and persist [records] as [peerDeviceId]'s imported chain,
     * returning (importedCount, totalStoredCount). Only records beyond the
     * already stored ones are appended.
     */
    @Synchronized
    fun storePeerLedger(peerDeviceId: String, records: List<HiveLedgerRecord>): Pair<Int, Int> {
        // An empty submission is an error, even when nothing is stored yet for that peer.
        if (records.isEmpty()) {
            throw HiveStoreException("peer ledger records must be a non-empty array", "BAD_PEER_LEDGER")
        }
        // The whole submitted chain is verified from GENESIS, and every record must carry
        // peerDeviceId. A peer therefore sends its full history, not just the new tail.
        verifyLedgerChain(records, expectedDeviceId = peerDeviceId)
        val existing = readPeerLedger(peerDeviceId)
        // Refuse a different chain at an already-imported seq (conflict =
        // the peer rewrote history).
        for ((index, prior) in existing.withIndex()) {
            // Each stored record must reappear with the same recordHash at the same index. For
            // example, with 5 records stored, a 3-record submission fails at record 4.
            if (index >= records.size || records[index].recordHash != prior.recordHash) {
                throw HiveStoreException(
                    "peer ledger conflicts with the stored chain at record ${index + 1}",
                    "PEER_LEDGER_CONFLICT",
                )
            }
        }
        // A submission that exactly matches what is stored writes nothing and returns (0, stored
        // count).
        if (records.size == existing.size) return Pair(0, existing.size)
        // Only the suffix beyond the stored records is written, one line per record. The trailing
        // newline keeps the next append on its own line.
        val newLines = records.subList(existing.size, records.size)
            .joinToString("\n") { HiveStoreIdentity.peerLedgerLine(it) }
        val f = peerLedgerFile(peerDeviceId)
        f.parentFile?.mkdirs()
        FileOutputStream(f, true).use { out ->
            out.write((newLines + "\n").toByteArray(Charsets.UTF_8))
            out.fd.sync()
        }
        // For example, with 3 stored and 7 received, 4 lines are appended and (4, 7) is returned.
        return Pair(records.size - existing.size, records.size)
    }

    // MARK: objects

    @Synchronized
    fun usedBytes(): Long {
        // Only chunk files count toward usage. Manifests, ledgers and temp files under rootDir are
        // not included.
        var total = 0L
        for (f in chunksDir.walkTopDown()) {
            if (f.isFile) total += f.length()
        }
        return total
    }

    fun freeSpaceBytes(): Long = freeSpaceProvider()

    /** The quota/reserve-floor refusal message for storing [newBytes] more
     *  bytes, or null if they fit. */
    fun refusalFor(newBytes: Long): String? {
        // The quota is checked first, against usage plus the new bytes. For example, 2,147,000,000
        // used plus 600,000 new gives 2,147,600,000, which exceeds the default 2,147,483,648.
        val used = usedBytes()
        val afterQuota = used + newBytes
        if (afterQuota > declaredQuotaBytes) {
            return "This phone's hive storage limit is $declaredQuotaBytes bytes " +
                "and this copy would take it to $afterQuota bytes. Raise the limit " +
                "in Hive storage space settings, or free room first."
        }
        // The floor is checked against free space minus the new bytes. For example, 2,100,000,000
        // free minus 150,000,000 leaves 1,950,000,000, which is below 2,000,000,000 and so
        // refused.
        val afterFloor = freeSpaceBytes() - newBytes
        if (afterFloor < RESERVE_FLOOR_BYTES) {
            return "This phone must always keep 2 GB free for itself. This copy would leave only " +
                "$afterFloor bytes free, so it was not stored."
        }
        return null
    }

    /**
     * Checks only that the file exists; its bytes are not hashed.
     */
    fun hasChunk(hash: String): Boolean = chunkFile(hash).exists()

    /** The on-disk byte length of an already-stored chunk, or null if it
     *  isn't present. */
    fun chunkSizeOnDisk(hash: String): Long? {
        val f = chunkFile(hash)
        return if (f.exists()) f.length() else null
    }

    /** Stores [data] under its own SHA-256 hash. */
    @Synchronized
    fun putChunkBytes(data: ByteArray): Boolean {
        // The address is computed from the data itself. writeAtomic's result (true when the chunk
        // is new) is returned.
        val hash = sha256Hex(data)
        return writeAtomic(chunkFile(hash), data)
    }

    @Synchronized
    fun putChunkVerified(data: ByteArray, expectedHash: String) {
        // The hash is checked before anything is written, so bytes are never filed under a hash
        // they do not match.
        val actual = sha256Hex(data)
        if (actual != expectedHash) {
            throw HiveStoreException("chunk hash mismatch: wanted $expectedHash, got $actual", "CHUNK_HASH_MISMATCH")
        }
        writeAtomic(chunkFile(expectedHash), data)
    }

    fun readChunk(hash: String): ByteArray {
        // Every read re-hashes the file. A missing chunk and a corrupt chunk raise different
        // codes.
        val f = chunkFile(hash)
        if (!f.exists()) throw HiveStoreException("chunk not present in store: $hash", "CHUNK_MISSING")
        val data = f.readBytes()
        if (sha256Hex(data) != hash) {
            throw HiveStoreException("stored chunk fails its hash check: $hash", "CHUNK_CORRUPT")
        }
        return data
    }

    /**
     * Builds the exact manifest bytes Android writes locally.
     */
    fun buildManifestBytes(
        objectHash: String,
        size: Long,
        chunks: List<HiveChunkRef>,
        name: String,
        kind: String,
        classification: String,
        storedRepresentation: String,
        sourceDeviceId: String,
        createdAtIso: String,
    ): ByteArray = buildManifestBytesStatic(
        objectHash, size, chunks, name, kind, classification,
        storedRepresentation, sourceDeviceId, createdAtIso,
    )

    fun parseManifest(raw: ByteArray): HiveManifest = parseManifestStatic(raw)

    /**
     * Returns null when absent. readManifest then parses the bytes, and a malformed file throws
     * from the parser.
     */
    fun readManifestRaw(objectHash: String): ByteArray? {
        val f = manifestFile(objectHash)
        return if (f.exists()) f.readBytes() else null
    }

    fun readManifest(objectHash: String): HiveManifest? {
        val raw = readManifestRaw(objectHash) ?: return null
        return parseManifest(raw)
    }

    /**
     * The presence of the manifest file alone counts as the object being stored.
     */
    fun hasObject(objectHash: String): Boolean = manifestFile(objectHash).exists()

    /**
     * Checks existence and length for each chunk, not content. Reading the bytes is left to get
     * and verify.
     */
    fun hasAllChunks(manifest: HiveManifest): Boolean =
        manifest.chunks.all { (hash, size) ->
            val f = chunkFile(hash)
            f.exists() && f.length() == size
        }

    /**
     * Validates manifest wire shape, so a caller can check shape before
     * fetching any chunk bytes. Throws a [HiveStoreException] on any
     * mismatch; returns normally on success. [routeHash] is the object hash
     * the manifest was addressed at.
     */
    fun validateManifest(manifest: HiveManifest, routeHash: String, admission: String) {
        // The checks run in order and stop at the first failure. The route match is tested before
        // the hash format.
        if (manifest.schema != "jin-hive-object/1") {
            throw HiveStoreException("manifest schema must be jin-hive-object/1", "BAD_MANIFEST")
        }
        if (manifest.objectHash != routeHash) {
            throw HiveStoreException("manifest objectHash does not match route", "BAD_MANIFEST")
        }
        if (!HiveHex.isHash(manifest.objectHash)) {
            throw HiveStoreException("manifest objectHash is not a valid hash", "BAD_MANIFEST")
        }
        if (manifest.size < 0) {
            throw HiveStoreException("manifest size must be a non-negative integer", "BAD_MANIFEST")
        }
        // A zero-byte object must still list one zero-size chunk, as put does.
        if (manifest.chunks.isEmpty()) {
            throw HiveStoreException("manifest chunks must be a non-empty array", "BAD_MANIFEST")
        }
        if (manifest.chunks.size > MAX_MANIFEST_CHUNKS) {
            throw HiveStoreException("manifest declares too many chunks", "BAD_MANIFEST")
        }
        // Example: chunk sizes 262,144, 262,144 and 75,712 pass and sum to 600,000, which must
        // equal manifest.size. A short chunk anywhere but last is refused.
        var total = 0L
        for ((i, c) in manifest.chunks.withIndex()) {
            // Each chunk needs a hash that HiveHex.isHash accepts and a size from 0 to CHUNK_SIZE.
            if (!HiveHex.isHash(c.hash) || c.size < 0 || c.size > CHUNK_SIZE) {
                throw HiveStoreException("chunk $i has an invalid hash or size", "BAD_MANIFEST")
            }
            if (i < manifest.chunks.size - 1 && c.size != CHUNK_SIZE.toLong()) {   // whatever chunkSize a manifest declares
                throw HiveStoreException("chunk $i is not full-size (only the last chunk may be short)", "BAD_MANIFEST")
            }
            total += c.size
        }
        if (total != manifest.size) {
            throw HiveStoreException("manifest chunk sizes do not sum to the object size", "BAD_MANIFEST")
        }
        // Outside "replica" admission, the manifest must name this store's own deviceId as its
        // source.
        if (admission != "replica" && manifest.sourceDeviceId != deviceId) {
            throw HiveStoreException("manifest sourceDeviceId must be the authenticated device", "SOURCE_MISMATCH")
        }
    }

    /**
     * Validates [raw] as a manifest, ensures every referenced chunk is
     * already present and correctly sized, then atomically publishes the
     * manifest + a ledger record. Idempotent: if a manifest for the object
     * already exists, returns it with its latest put/replica ledger record
     * (null if none) and writes nothing.
     */
    @Synchronized
    fun admitManifestRaw(
        raw: ByteArray,
        admission: String,
        via: String?,
    ): Pair<HiveManifest, HiveLedgerRecord?> {
        val manifest = parseManifest(raw)
        // The manifest is validated against its own objectHash, so the route check in
        // validateManifest always passes on this path.
        validateManifest(manifest, manifest.objectHash, admission)

        val existing = readManifestRaw(manifest.objectHash)
        // If a manifest already exists, the stored copy is returned, not the newly submitted
        // bytes. The record is the latest put or replica-complete entry for the object, and
        // nothing is written.
        if (existing != null) {
            val existingManifest = parseManifest(existing)
            val prior = loadLedger().lastOrNull {
                it.objectHash == manifest.objectHash && it.op in listOf("put", "replica-complete")
            }
            return Pair(existingManifest, prior)
        }

        // Chunks must already be on disk with the declared length before the manifest is
        // published; their bytes are not re-hashed here.
        for ((hash, size) in manifest.chunks) {
            val f = chunkFile(hash)
            if (!f.exists()) {
                throw HiveStoreException("chunk not present in store: $hash", "CHUNK_MISSING")
            }
            if (f.length() != size) {
                throw HiveStoreException("chunk size mismatch: $hash", "CHUNK_SIZE_MISMATCH")
            }
        }
        // The manifest is published first and the ledger record appended second, both under this
        // method's lock.
        writeAtomic(manifestFile(manifest.objectHash), raw)
        val op = if (admission == "replica") "replica-complete" else "put"
        // The ledger stores SHA-256 of the exact manifest bytes, which verify later compares with
        // a fresh hash of the stored file.
        val record = appendLedger(op, manifest.objectHash, sha256Hex(raw), manifest.size, manifest.chunks.size.toLong(), via)
        return Pair(manifest, record)
    }

    /** Store a stream's bytes: chunk -> per-chunk hash -> canonical manifest -> publish +fsync -> ledger. */
    @Synchronized
    fun put(
        input: InputStream,
        name: String,
        kind: String = "application/octet-stream",
        classification: String = "device-sealed",
        storedRepresentation: String = "sealed-bytes",
        sourceDeviceId: String = deviceId,
    ): HivePutResult {
        // The spool lives in tmpDir, and the finally block deletes it whatever the outcome.
        val spool = File(tmpDir, "put-${System.nanoTime()}.spool")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val size: Long
            // First pass: the stream is copied to the spool while the whole-object digest is
            // updated. Zero-length reads are skipped, and only -1 ends the loop.
            spool.outputStream().use { out ->
                val buf = ByteArray(CHUNK_SIZE)
                var total = 0L
                var n: Int
                while (input.read(buf).also { n = it } >= 0) {
                    if (n == 0) continue
                    digest.update(buf, 0, n)
                    out.write(buf, 0, n)
                    total += n
                }
                out.fd.sync()
                size = total
            }
            // objectHash is the SHA-256 of the full content, computed before any chunking.
            val objectHash = HiveHex.hex(digest.digest())

            // Chunk pass 1: figure out which chunks are genuinely new.
            val chunks = mutableListOf<HiveChunkRef>()
            var newBytes = 0L
            spool.inputStream().use { inp ->
                if (size == 0L) {
                    val h = sha256Hex(ByteArray(0))
                    chunks.add(HiveChunkRef(h, 0))
                    if (!hasChunk(h)) newBytes += 0
                }
                var remaining = size
                // Slices are full CHUNK_SIZE except the last. For example, 600,000 bytes give
                // chunks of 262,144, 262,144 and 75,712. Only chunks not already on disk add to
                // newBytes.
                while (remaining > 0) {
                    val take = minOf(CHUNK_SIZE.toLong(), remaining).toInt()
                    val buf = inp.readNBytesCompat(take)
                    // A short read means the spool holds fewer bytes than were counted while
                    // writing it.
                    if (buf.size != take) throw HiveStoreException("short read while chunking object", "STORE_ERROR")
                    val h = sha256Hex(buf)
                    chunks.add(HiveChunkRef(h, take.toLong()))
                    if (!hasChunk(h)) newBytes += take
                    remaining -= take
                }
            }

            // A refusal returns before any chunk is written, so a refused put leaves only the
            // spool, which finally deletes.
            val refusal = refusalFor(newBytes)
            if (refusal != null) return HivePutResult.Refused(refusal, "QUOTA_EXCEEDED")

            // Chunk pass 2: re-stream the spool file in the same fixed-size slices.
            spool.inputStream().use { inp ->
                if (size == 0L) {
                    writeAtomic(chunkFile(chunks[0].hash), ByteArray(0))
                }
                var idx = 0
                var remaining = size
                while (remaining > 0) {
                    val take = minOf(CHUNK_SIZE.toLong(), remaining).toInt()
                    val buf = inp.readNBytesCompat(take)
                    writeAtomic(chunkFile(chunks[idx].hash), buf)
                    remaining -= take
                    idx++
                }
            }

            val createdAt = HiveStoreIdentity.isoNowMillis(clockMs())
            // alreadyExisted is captured before admission. When it is true, admitManifestRaw
            // returns the stored manifest and its prior record instead of the one just built.
            val alreadyExisted = hasObject(objectHash)
            val manifestRaw = buildManifestBytes(
                objectHash, size, chunks, name, kind, classification,
                storedRepresentation, sourceDeviceId, createdAt,
            )
            // Admission uses the "put" path with via set to this device, so the sourceDeviceId
            // passed to put must equal deviceId or validation throws SOURCE_MISMATCH.
            val (manifest, ledgerRecord) = admitManifestRaw(manifestRaw, "put", deviceId)
            // If the object already existed but has no put or replica-complete record, admission
            // returns a null record and this throws STORE_ERROR.
            return HivePutResult.Stored(
                manifest = manifest,
                record = ledgerRecord
                    ?: throw HiveStoreException("admission produced no ledger record", "STORE_ERROR"),
                deduplicated = alreadyExisted,
            )
        } finally {
            spool.delete()
        }
    }

    /** Convenience: store an in-memory byte blob. */
    fun putBytes(
        data: ByteArray,
        name: String,
        kind: String = "application/octet-stream",
        classification: String = "device-sealed",
        storedRepresentation: String = "sealed-bytes",
    ): HivePutResult = put(data.inputStream(), name, kind, classification, storedRepresentation)

    /**
     * use closes the file stream after put returns; put itself never closes its input.
     */
    fun putFile(
        file: File,
        name: String = file.name,
        kind: String = "application/octet-stream",
        classification: String = "device-sealed",
        storedRepresentation: String = "sealed-bytes",
    ): HivePutResult = file.inputStream().use {
        put(it, name, kind, classification, storedRepresentation)
    }

    /** Stream an object's chunks in order into [out]; verifies per-chunk and whole-object hashes. */
    @Synchronized
    fun get(objectHash: String, out: OutputStream) {
        // An unknown object throws NOT_FOUND before anything is written to out.
        val manifest = readManifest(objectHash)
            ?: throw HiveStoreException("object not found: $objectHash", "NOT_FOUND")
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        // Bytes go to out as they are read, before the chunk's hash is checked. When a check
        // throws, out already holds the earlier bytes; getToFile writes through a temp file and
        // deletes it on any exception.
        for ((hash, size) in manifest.chunks) {
            val f = chunkFile(hash)
            if (!f.exists()) throw HiveStoreException("chunk missing for $hash", "CHUNK_MISSING")
            var chunkTotal = 0L
            val chunkDigest = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { inp ->
                val buf = ByteArray(CHUNK_SIZE)
                var n: Int
                while (inp.read(buf).also { n = it } >= 0) {
                    if (n == 0) continue
                    chunkDigest.update(buf, 0, n)
                    digest.update(buf, 0, n)
                    out.write(buf, 0, n)
                    chunkTotal += n
                }
            }
            // Both the chunk length and the chunk hash must match the manifest entry.
            if (chunkTotal != size) throw HiveStoreException("chunk size mismatch for $hash", "CHUNK_CORRUPT")
            if (HiveHex.hex(chunkDigest.digest()) != hash) {
                throw HiveStoreException("chunk hash mismatch for $hash", "CHUNK_CORRUPT")
            }
            total += chunkTotal
        }
        // After all chunks, the total length and whole-object hash must match the manifest.
        if (total != manifest.size) throw HiveStoreException("object size mismatch", "CHUNK_CORRUPT")
        if (HiveHex.hex(digest.digest()) != manifest.objectHash) {
            throw HiveStoreException("object hash mismatch", "CHUNK_CORRUPT")
        }
        out.flush()
    }

    fun getToFile(objectHash: String, dest: File) {
        // The temp file's name is based on nanoTime. Only a fully verified and synced copy is
        // renamed onto dest.
        val tmp = File(tmpDir, "get-${System.nanoTime()}.part")
        try {
            tmp.outputStream().use { get(objectHash, it); it.fd.sync() }
            dest.parentFile?.mkdirs()
            // If renameTo fails, the bytes are copied to dest and the temp file is removed.
            if (!tmp.renameTo(dest)) {
                dest.writeBytes(tmp.readBytes())
                tmp.delete()
            }
        } catch (e: Exception) {
            tmp.delete()
            throw e
        }
    }

    @Synchronized
    fun listObjects(): List<HiveManifest> {
        val out = mutableListOf<HiveManifest>()
        // Every .json file under the manifest tree is parsed, and files that fail to parse are
        // skipped silently.
        for (f in manifestsDir.walkTopDown()) {
            if (f.isFile && f.name.endsWith(".json")) {
                try {
                    out.add(parseManifest(f.readBytes()))
                } catch (_: Exception) {
                    // skip files that don't parse as manifests
                }
            }
        }
        // Sorting is by the createdAt string, so order follows its text rather than a parsed time.
        return out.sortedBy { it.createdAt }
    }

    /** Re-reads every chunk, re-hashes each, and cross-checks against the ledger. */
    @Synchronized
    fun verify(objectHash: String): HiveVerifyResult {
        // A missing manifest returns a failed result with no hashes and zero sizes instead of
        // throwing.
        val manifest = readManifest(objectHash)
            ?: return HiveVerifyResult(
                ok = false, objectHash = objectHash, manifestHash = null,
                ledgerManifestHash = null, ledgerMatch = false, bytes = 0L,
                chunks = 0, error = "not found",
            )
        // The manifest hash is taken over the stored bytes, not a rebuilt form.
        val manifestHash = sha256Hex(manifest.raw)
        // Uses the latest put or replica-complete record for this object. With none,
        // ledgerManifestHash is null and ledgerMatch is false.
        val ledgerEntry = loadLedger().lastOrNull {
            it.objectHash == objectHash && it.op in listOf("put", "replica-complete")
        }
        val ledgerManifestHash = ledgerEntry?.manifestHash
        var errorMessage: String? = null
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            // The same per-chunk length and hash checks as get, feeding one running digest and
            // writing nothing.
            for ((hash, size) in manifest.chunks) {
                val f = chunkFile(hash)
                if (!f.exists()) throw HiveStoreException("chunk missing for $hash")
                var chunkTotal = 0L
                val chunkDigest = MessageDigest.getInstance("SHA-256")
                f.inputStream().use { inp ->
                    val buf = ByteArray(CHUNK_SIZE)
                    var n: Int
                    while (inp.read(buf).also { n = it } >= 0) {
                        if (n == 0) continue
                        chunkDigest.update(buf, 0, n)
                        digest.update(buf, 0, n)
                        chunkTotal += n
                    }
                }
                if (chunkTotal != size) throw HiveStoreException("chunk size mismatch for $hash")
                if (HiveHex.hex(chunkDigest.digest()) != hash) {
                    throw HiveStoreException("chunk hash mismatch for $hash")
                }
                total += chunkTotal
            }
            // Byte integrity needs both the whole-object hash and the total length to match the
            // manifest.
            val bytesOk = HiveHex.hex(digest.digest()) == manifest.objectHash && total == manifest.size
            val ledgerMatch = ledgerManifestHash == manifestHash
            // ok requires both intact bytes and a ledger manifest hash equal to the stored
            // manifest's hash.
            return HiveVerifyResult(
                ok = bytesOk && ledgerMatch, objectHash = objectHash,
                manifestHash = manifestHash, ledgerManifestHash = ledgerManifestHash,
                ledgerMatch = ledgerMatch, bytes = manifest.size,
                chunks = manifest.chunks.size, error = null,
            )
        } catch (e: Exception) {
            // Any failure in the chunk walk is turned into a result with ok false and the
            // exception's message, rather than thrown.
            errorMessage = e.message
        }
        return HiveVerifyResult(
            ok = false, objectHash = objectHash, manifestHash = manifestHash,
            ledgerManifestHash = ledgerManifestHash,
            ledgerMatch = ledgerManifestHash == manifestHash,
            bytes = manifest.size, chunks = manifest.chunks.size,
            error = errorMessage,
        )
    }

    @Synchronized
    fun summary(): HiveSummary {
        // The hashes are sorted before joining, so objectsRoot depends only on which objects are
        // stored, not on listing order.
        val hashes = listObjects().map { it.objectHash }.sorted()
        // loadLedger also refreshes ledgerTail, which is read just below.
        val records = loadLedger()
        return HiveSummary(
            deviceId = deviceId,
            objectHashes = hashes,
            objectsRoot = sha256Hex(hashes.joinToString("")),
            ledgerRecords = records.size,
            ledgerTail = ledgerTail,
            ledgerRoot = ledgerRoot(records),
        )
    }
}

// ---------------------------------------------------------------------------
// Small stdlib-only helpers.
// ---------------------------------------------------------------------------

/** Reads up to [len] bytes, stopping early at end of stream. */
fun InputStream.readNBytesCompat(len: Int): ByteArray {
    // The buffer is at most 8,192 bytes and at least 1. The result can be shorter than len when
    // the stream ends first; put checks for that.
    val out = ByteArrayOutputStream(len); val buf = ByteArray(min(len, 8192).coerceAtLeast(1)); var left = len
    while (left > 0) {
        // -1 ends the read early. A zero-length read is retried without consuming any of len.
        val n = read(buf, 0, min(buf.size, left)); if (n < 0) break
        if (n == 0) continue
        out.write(buf, 0, n); left -= n
    }
    return out.toByteArray()
}
