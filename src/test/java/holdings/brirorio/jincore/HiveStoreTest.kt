/*
 * Tests HiveStore directly on temporary folders, with no network. It covers deduplicating puts,
 * fixed-size chunking, listing, verifying and summary, the hash-chained ledger across reopening,
 * importing a peer's ledger, quota and free-space refusals, corrupt chunks and manifest rules.
 * store() defaults to a 1 GiB quota and 1 TiB of free space, so only tests that lower these see
 * refusals. code() runs a block and returns the HiveStoreException code, or "none" if nothing is
 * thrown.
 */
package holdings.brirorio.jincore

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File

class HiveStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun store(dir: File = File(tmp.root, "s"), id: String = "node-aaaa", quota: Long = 1L shl 30, free: Long = 1L shl 40) =
        HiveStore(dir, id, quota, { free })

    /**
     * Exceptions of other types propagate and fail the test.
     */
    private fun code(block: () -> Unit): String = try { block(); "none" } catch (e: HiveStoreException) { e.code }

    @Test fun storesBytesAndReadsThemBackVerifiedWithDedup() {
        val s = store()
        val r = s.putBytes("hello".toByteArray(), "a.txt") as HivePutResult.Stored
        // A single-chunk object has a fixed object hash, and the store's first put gets ledger seq
        // 1.
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", r.manifest.objectHash)
        assertEquals(1L, r.record.seq)
        assertFalse(r.deduplicated)
        val out = ByteArrayOutputStream().also { s.get(r.manifest.objectHash, it) }
        assertEquals("hello", out.toString("UTF-8"))
        val again = s.putBytes("hello".toByteArray(), "again") as HivePutResult.Stored
        assertTrue(again.deduplicated)
        // A duplicate put returns the original record, so no second ledger record is written.
        assertEquals(r.record, again.record)
    }

    @Test fun chunksFilesAtFixedSizeAndStoresTheEmptyObjectAsOneEmptyChunk() {
        val s = store()
        // Bytes cycle modulo 251, so the two full chunks differ and are not deduplicated.
        val src = File(tmp.root, "big.bin").apply { writeBytes(ByteArray(600_000) { (it % 251).toByte() }) }
        val r = s.putFile(src) as HivePutResult.Stored
        // 262,144 + 262,144 + 75,712 = 600,000.
        assertEquals(listOf(262_144L, 262_144L, 75_712L), r.manifest.chunks.map { it.size })
        val back = File(tmp.root, "back.bin")
        s.getToFile(r.manifest.objectHash, back)
        assertArrayEquals(src.readBytes(), back.readBytes())
        val empty = s.putBytes(ByteArray(0), "empty") as HivePutResult.Stored
        // The empty object is one chunk of size 0 with a fixed hash, not an empty chunk list.
        assertEquals(listOf(HiveChunkRef("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", 0)), empty.manifest.chunks)
    }

    @Test fun listsVerifiesAndSummarises() {
        val s = store()
        val a = (s.putBytes("one".toByteArray(), "1") as HivePutResult.Stored).manifest.objectHash
        val b = (s.putBytes("two".toByteArray(), "2") as HivePutResult.Stored).manifest.objectHash
        assertEquals(setOf(a, b), s.listObjects().map { it.objectHash }.toSet())
        val v = s.verify(a)
        assertTrue(v.ok && v.ledgerMatch)
        // bytes is the object's size: 3 for "one".
        assertEquals(3L, v.bytes)
        assertFalse(s.verify("0".repeat(64)).ok)
        val sum = s.summary()
        // The summary lists object hashes sorted.
        assertEquals(listOf(a, b).sorted(), sum.objectHashes)
        // Two puts give two ledger records.
        assertEquals(2, sum.ledgerRecords)
        assertEquals(s.ledgerTail(), sum.ledgerTail)
    }

    @Test fun ownLedgerSurvivesReopeningAndKeepsChaining() {
        val dir = File(tmp.root, "s")
        val s = store(dir)
        repeat(3) { s.putBytes("item $it".toByteArray(), "i$it") }
        val reopened = store(dir)
        val records = reopened.ledgerRecords()
        // The ledger is read back from disk by a new instance.
        assertEquals(listOf(1L, 2L, 3L), records.map { it.seq })
        assertEquals(listOf("put", "put", "put"), records.map { it.op })
        assertTrue(reopened.listObjects().all { reopened.verify(it.objectHash).ok })
        // "item 3" is new content, so this put appends the fourth record.
        val r4 = reopened.putBytes("item 3".toByteArray(), "i3") as HivePutResult.Stored
        assertEquals(4L, r4.record.seq)
        // Each record's prev is the previous record's hash.
        assertEquals(records.last().recordHash, r4.record.prev)
    }

    @Test fun refusesABrokenLedgerChain() {
        val dir = File(tmp.root, "s")
        val s = store(dir)
        repeat(2) { s.putBytes("item $it".toByteArray(), "i$it") }
        val records = s.ledgerRecords()
        // A reversed order, a wrong node id and one changed field each break the chain check.
        assertEquals("BAD_LEDGER", code { s.verifyLedgerChain(records.reversed(), null) })
        assertEquals("BAD_LEDGER", code { s.verifyLedgerChain(records, "node-other") })
        assertEquals("BAD_LEDGER", code { s.verifyLedgerChain(listOf(records[0].copy(size = 99)), null) })
        // Both stored items are 6 bytes long; editing that size on disk makes a reopened store
        // refuse its ledger.
        s.ledgerFile.writeText(s.ledgerFile.readText().replace("\"size\":6", "\"size\":7"))
        assertEquals("BAD_LEDGER", code { store(dir).ledgerRecords() })
    }

    @Test fun importsAPeerLedgerAndRefusesARewrite() {
        val peer = store(File(tmp.root, "peer"), "node-bbbb")
        repeat(3) { peer.putBytes("p$it".toByteArray(), "p$it") }
        // Records go through line() and fromLine(), as they would when read from a peer.
        val chain = peer.ledgerRecords().map { HiveLedgerRecord.fromLine(it.line()) }
        val s = store()
        // The pair is (newly added, total held): 2 of 2, then only record 3 is new, then nothing.
        assertEquals(2 to 2, s.storePeerLedger("node-bbbb", chain.take(2)))
        assertEquals(1 to 3, s.storePeerLedger("node-bbbb", chain))
        assertEquals(0 to 3, s.storePeerLedger("node-bbbb", chain))
        assertEquals(chain, s.readPeerLedger("node-bbbb"))
        assertTrue(File(s.peerLedgersDir, "node-bbbb.jsonl").exists())
        val forked = store(File(tmp.root, "fork"), "node-bbbb")
        repeat(3) { forked.putBytes("other$it".toByteArray(), "o$it") }
        // The same node id with a different chain is a conflict, not an append.
        assertEquals("PEER_LEDGER_CONFLICT", code { s.storePeerLedger("node-bbbb", forked.ledgerRecords()) })
        // A chain filed under a node id other than its own is refused.
        assertEquals("BAD_LEDGER", code { s.storePeerLedger("node-cccc", chain) })
    }

    @Test fun refusesWhatWouldPassTheQuotaOrTheFreeSpaceFloor() {
        val small = store(File(tmp.root, "q"), quota = 100)
        val r = small.putBytes(ByteArray(101), "big")
        // 101 bytes exceed a 100-byte quota, while exactly 100 bytes fit.
        assertEquals("QUOTA_EXCEEDED", (r as HivePutResult.Refused).code)
        assertTrue(small.putBytes(ByteArray(100), "fits") is HivePutResult.Stored)
        val tight = store(File(tmp.root, "f"), free = HiveStore.RESERVE_FLOOR_BYTES + 10)
        // With free space at floor + 10, 11 bytes are refused, but refusalFor(10) returns null, so
        // a put may use space down to exactly the floor.
        assertTrue(tight.putBytes(ByteArray(11), "x") is HivePutResult.Refused)
        assertNull(tight.refusalFor(10))
    }

    @Test fun findsACorruptChunk() {
        val s = store()
        val m = (s.putBytes("precious".toByteArray(), "p") as HivePutResult.Stored).manifest
        // Same length, different content, so only the hash check catches it.
        s.chunkFile(m.chunks[0].hash).writeBytes("Precious".toByteArray())
        assertEquals("CHUNK_CORRUPT", code { s.get(m.objectHash, ByteArrayOutputStream()) })
        assertFalse(s.verify(m.objectHash).ok)
        assertEquals("CHUNK_CORRUPT", code { s.readChunk(m.chunks[0].hash) })
    }

    @Test fun refusesAManifestThatBreaksTheRules() {
        val s = store()
        // Each manifest claims the object hash "a" repeated 64 times.
        fun manifest(chunks: List<HiveChunkRef>, size: Long, source: String = "node-aaaa") = s.parseManifest(
            HiveStore.buildManifestBytesStatic("a".repeat(64), size, chunks, "n", "k", "c", "r", source, "t"))
        val h = "b".repeat(64)
        // The expected hash differs from the manifest's own object hash.
        assertEquals("BAD_MANIFEST", code { s.validateManifest(manifest(listOf(HiveChunkRef(h, 10)), 10), "c".repeat(64), "put") })
        // The same chunk listed twice is refused.
        assertEquals("BAD_MANIFEST", code { s.validateManifest(manifest(listOf(HiveChunkRef(h, 10), HiveChunkRef(h, 10)), 20), "a".repeat(64), "put") })
        // A chunk hash containing path characters is refused.
        assertEquals("BAD_MANIFEST", code { s.validateManifest(manifest(listOf(HiveChunkRef("../" + h.drop(3), 10)), 10), "a".repeat(64), "put") })
        // On "put", a source other than this store's node is refused.
        assertEquals("SOURCE_MISMATCH", code { s.validateManifest(manifest(listOf(HiveChunkRef(h, 10)), 10, "node-x"), "a".repeat(64), "put") })
        // A valid manifest whose chunk is not stored cannot be admitted.
        assertEquals("CHUNK_MISSING", code { s.admitManifestRaw(manifest(listOf(HiveChunkRef(h, 10)), 10).raw, "put", null) })
    }
}
