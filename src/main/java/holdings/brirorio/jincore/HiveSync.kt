package holdings.brirorio.jincore

import java.io.File

/**
 * One reciprocal sync cycle between this phone's [HiveStore] and a host reached
 * through [HiveStoreClient]: summary → host ledger → pull what's missing →
 * push own ledger → push what the host lacks → declare.
 */
class HiveSync(
    private val local: HiveStore,
    private val client: HiveStoreClient,
    /** Where the last cycle's outcome is recorded ([HiveSyncState]). Null =
     *  not recorded. */
    private val stateFile: File? = null,
    /** Marks this hive as having completed a first join. */
    private val joinState: HiveJoinStateStore? = null,
    /** The clock the cycle's timestamps read. */
    private val clockMs: () -> Long = WallClock,
) {

    companion object {
        /** Where a hive keeps its last-cycle record. */
        fun stateFileFor(storeDir: File): File = File(storeDir, "sync-state.json")

        /**
         * Record an outcome note without a cycle behind it, keeping the rest
         * of the last recorded state.
         */
        fun writeNote(storeDir: File, note: String) {
            val file = stateFileFor(storeDir)
            // With no state to load, the note sits on an all-zero state with an empty summary
            // line, so a note can be recorded before any cycle has run.
            val prior = HiveSyncState.load(file) ?: HiveSyncState(0, "", 0, 0, 0, 0, 0, null)
            // Write failures are dropped, as in persistState.
            runCatching {
                file.parentFile?.mkdirs()
                file.writeText(prior.copy(note = note).toJson())
            }
        }
    }

    /**
     * Run one sync cycle. Order: summary → host ledger tail → pull missing
     * objects → push this phone's ledger → push what the host lacks → declare.
     */
    fun syncOnce(): HiveSyncResult {
        // Each failure is recorded and the cycle carries on. Only the step or object that failed
        // is abandoned.
        val failures = mutableListOf<HiveSyncFailure>()
        fun fail(route: String, result: HiveResult.Err) {
            failures += HiveSyncFailure(route, result.code, result.message, result.isNetwork)
        }

        // Set by any successful call to the host. It decides whether the join is marked.
        var anyOk = false

        // 1. The host's summary — what it holds.
        var hostHashes: List<String> = emptyList()
        var peerLabel: String? = null
        when (val s = client.gossipSummary()) {
            is HiveResult.Ok -> {
                anyOk = true
                val body = s.value
                peerLabel = body["deviceId"] as? String
                @Suppress("UNCHECKED_CAST")
                val objects = body["objects"] as? Map<String, Any?>
                // Sorted so objects are pulled in a fixed order.
                hostHashes = ((objects?.get("hashes") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()).sorted()
            }
            is HiveResult.Err -> fail("summary", s)
        }

        // 2. Host ledger tail — stored locally as a copy of the host's records.
        if (peerLabel != null) {
            // The host's ledger is fetched only when the summary named a device id, since that id
            // is the label it is stored under.
            when (val led = client.gossipLedger()) {
                is HiveResult.Ok -> {
                    anyOk = true
                    try {
                        @Suppress("UNCHECKED_CAST")
                        val records = (led.value["records"] as? List<*> ?: emptyList<Any?>())
                            .map { HiveLedgerRecord.fromOrdered(it as Map<String, Any?>) }
                        // An empty record list stores nothing.
                        if (records.isNotEmpty()) local.storePeerLedger(peerLabel, records)
                    } catch (e: Exception) {
                        // A HiveStoreException keeps its own code. Any other error, including a
                        // record that is not a map, is reported as BAD_PEER_LEDGER.
                        val code = (e as? HiveStoreException)?.code ?: "BAD_PEER_LEDGER"
                        failures += HiveSyncFailure("peer-ledger", code, e.message ?: "peer ledger refused", false)
                    }
                }
                is HiveResult.Err -> fail("peer-ledger-fetch", led)
            }
        }

        // 3. Pull the host's objects this phone lacks (deduped — content hash).
        var pulled = 0; var pulledBytes = 0L; var recovering = 0
        // Read before pulling, so this is what the phone held at the start of the cycle.
        val localHashes = local.summary().objectHashes.toSet()
        val missing = hostHashes.filter { it !in localHashes }
        for (hash in missing) {
            when (val mr = client.getManifestRaw(hash)) {
                is HiveResult.Ok -> {
                    anyOk = true
                    val raw = mr.value
                    val manifest = try { HiveStore.parseManifestStatic(raw) } catch (e: Exception) {
                        failures += HiveSyncFailure("pull-manifest $hash", "BAD_MANIFEST", e.message ?: "manifest did not parse", false)
                        continue
                    }
                    // Count the bytes still missing; if the store refuses that
                    // much, leave the object waiting for room.
                    val neededBytes = manifest.chunks
                        .filter { !local.hasChunk(it.hash) }
                        .sumOf { it.size }
                    // Only chunks not yet held count toward the room needed. When the store
                    // refuses, the object is counted as recovering and none of its chunks are
                    // fetched.
                    if (local.refusalFor(neededBytes) != null) {
                        recovering++
                        continue
                    }
                    var ok = true
                    for (ref in manifest.chunks) {
                        if (local.hasChunk(ref.hash)) continue
                        when (val cr = client.getChunk(ref.hash)) {
                            is HiveResult.Ok -> {
                                try {
                                    // Verified ingest against the expected hash.
                                    local.putChunkVerified(cr.value, ref.hash)
                                } catch (e: Exception) {
                                    ok = false
                                    val code = (e as? HiveStoreException)?.code ?: "STORE_ERROR"
                                    failures += HiveSyncFailure("pull-chunk ${ref.hash}", code, e.message ?: "chunk store failed", false)
                                }
                            }
                            is HiveResult.Err -> { ok = false; fail("pull-chunk ${ref.hash}", cr) }
                        }
                        // The first failed chunk ends this object. Chunks already stored stay, so
                        // a later cycle fetches only the rest.
                        if (!ok) break
                    }
                    // The manifest is admitted only once every chunk it names is stored locally.
                    if (ok) {
                        try {
                            // Admit under the host's device id, or this phone's
                            // own when the host gave none.
                            local.admitManifestRaw(raw, "replica", peerLabel ?: local.deviceId)
                            // The bytes counted are the manifest's full size, including chunks
                            // that were already held.
                            pulled++; pulledBytes += manifest.size
                        } catch (e: Exception) {
                            val code = (e as? HiveStoreException)?.code ?: "STORE_ERROR"
                            failures += HiveSyncFailure("pull-admit $hash", code, e.message ?: "manifest admission failed", false)
                        }
                    }
                }
                is HiveResult.Err -> fail("pull-manifest $hash", mr)
            }
        }

        // 4. Reciprocal gossip — send this phone's ledger records to the host.
        val ownRecords = local.ledgerRecords()
        // An empty ledger is not posted.
        if (ownRecords.isNotEmpty()) {
            when (val r = client.postGossipLedger(
                local.deviceId,
                ownRecords.map { it.ordered() },
            )) {
                is HiveResult.Ok -> anyOk = true
                is HiveResult.Err -> fail("push-ledger", r)
            }
        }

        // 5. Push what the host lacks — this phone's objects.
        val pushFrom = local.summary().objectHashes
        val hostSet = hostHashes.toSet()
        var pushed = 0; var pushedBytes = 0L
        // Objects pulled this cycle are already in the host's set, so they are not sent back.
        for (hash in pushFrom) {
            if (hash in hostSet) continue
            val manifest = local.readManifest(hash) ?: continue
            // Objects missing a local chunk are skipped without being reported.
            if (!local.hasAllChunks(manifest)) continue
            var ok = true
            for (ref in manifest.chunks) {
                // A failed local read is recorded and ends this object's push.
                val bytes = try { local.readChunk(ref.hash) } catch (e: Exception) {
                    failures += HiveSyncFailure("push-chunk ${ref.hash}", "STORE_ERROR", e.message ?: "local chunk read failed", false)
                    ok = false; break
                }
                when (val cr = client.putChunk(bytes)) {
                    is HiveResult.Ok -> anyOk = true
                    is HiveResult.Err -> { ok = false; fail("push-chunk ${ref.hash}", cr) }
                }
                if (!ok) break
            }
            if (!ok) continue
            // The stored bytes are sent unchanged so the host hashes them to the same hash.
            val rawManifest = local.readManifestRaw(hash) ?: continue  // canonical bytes → same hash
            when (val pr = client.putManifest(rawManifest, hash, "replica")) {
                is HiveResult.Ok -> { pushed++; pushedBytes += manifest.size; anyOk = true }
                is HiveResult.Err -> fail("push-manifest $hash", pr)
            }
        }

        // 6. Declare this phone's quota and free space to the host.
        val declared = local.declaredQuotaBytes
        val surrenderable = local.freeSpaceBytes()
        val commitments = listOf("device-sealed", "public")
        when (val d = client.declare("phone", declared, surrenderable, commitments)) {
            is HiveResult.Ok -> anyOk = true
            is HiveResult.Err -> fail("declare", d)
        }

        // A cycle that reached the host at all marks the join complete.
        if (anyOk) runCatching { joinState?.markJoined(clockMs()) }

        val after = local.summary()
        // This is an estimate: the host's count at summary time plus what was pushed. For example,
        // 10 held and 3 pushed gives 13.
        val peerObjectCount = (hostHashes.size + pushed).coerceAtLeast(0)
        // Everything missing but not pulled is still waiting: objects held back for room,
        // manifests that did not parse, and objects whose chunks or admission failed. For example,
        // 5 missing and 2 pulled gives 3 waiting.
        val waiting = (missing.size - pulled).coerceAtLeast(0)   // the skipped ones are among the missing
        val line = buildString {
            append("Copied ${pulled} new ").append(if (pulled == 1) "item" else "items").append(" to this phone")
            append(", sent ${pushed} ").append(if (pushed == 1) "item" else "items").append(" to the server")
            if (recovering > 0) append(", ").append("$recovering waiting for room")
            if (failures.isEmpty()) append(". Everything copied checks out.")
            else append(", with ").append("${failures.size} ").append(if (failures.size == 1) "problem" else "problems").append(" to look at.")
        }
        val result = HiveSyncResult(
            pulled,
            pushed,
            recovering,
            pulledBytes,
            pushedBytes,
            peerLabel,
            peerObjectCount,
            after.objectHashes.size,
            waiting,
            failures,
            line,
            clockMs(),
        )
        // Passing a null note here replaces any note left by writeNote.
        persistState(result, null)
        return result
    }

    private fun persistState(result: HiveSyncResult, note: String?) {
        val file = stateFile ?: return
        runCatching {
            val state = HiveSyncState(
                result.syncedAtMs,
                result.summaryLine,
                result.peerObjectCount,
                result.localObjectCount,
                result.waitingCount,
                result.pulled,
                result.pushed,
                note,
            )
            file.parentFile?.mkdirs()
            // The state is written to a temp file and renamed into place so a reader never sees it
            // half-written. If the rename fails, the state is written directly.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(state.toJson())
            if (!tmp.renameTo(file)) file.writeText(state.toJson())
        }
        // Failures to record the cycle are ignored; the sync result stands.
    }

}
