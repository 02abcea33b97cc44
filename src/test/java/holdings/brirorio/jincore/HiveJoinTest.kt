/*
 * Runs the device side in Robolectric's Android host. AndroidKeystoreSeedStore keeps the identity
 * seed sealed in a file under filesDir, and HiveJoinFlow creates, probes and remakes that
 * identity. HiveJoinFlow also issues a join code and sends the join, and HiveSync moves objects
 * both ways between a local HiveStore and the court. In the third test the order matters: the join
 * is sent before syncOnce, and the first successful sync moves the join state to JOINED. SecureBox
 * is checked for sealing, opening and refusing altered or foreign sealed text.
 */
package holdings.brirorio.jincore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.ConscryptMode
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The device side of the hive in the Android host: keystore-sealed identity, join and sync. */
@ConscryptMode(ConscryptMode.Mode.OFF)   // the JDK's TLS, not Conscrypt's
class HiveJoinTest : HostTest() {
    /**
     * A getter, so each use reads the application Robolectric currently holds.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun createsProbesAndRemakesTheDeviceIdentity() {
        val seeds = AndroidKeystoreSeedStore.forApp(ctx)
        // The first ensure finds no sealed seed and creates one.
        val made = HiveJoinFlow.ensureIdentity(seeds) as HiveJoinFlow.EnsureOutcome.Ready
        assertTrue(made.created)
        assertEquals(made.identity.nodeId, (HiveJoinFlow.probe(seeds) as HiveJoinFlow.IdentityProbe.Ready).identity.nodeId)
        // A second ensure returns the same identity, with created false.
        assertEquals(HiveJoinFlow.EnsureOutcome.Ready(made.identity, false).toString(), HiveJoinFlow.ensureIdentity(seeds).toString())
        val file = File(ctx.filesDir, "hivestore/identity.seed.sealed")
        // Replaces the sealed seed with bytes the keystore key did not seal.
        file.writeText(HiveHex.b64StdEncode(ByteArray(60)))
        assertTrue(HiveJoinFlow.probe(seeds) is HiveJoinFlow.IdentityProbe.Damaged)
        // ensureIdentity refuses a damaged seed rather than replacing it, and the file is left
        // unchanged.
        assertTrue(HiveJoinFlow.ensureIdentity(seeds) is HiveJoinFlow.EnsureOutcome.Failed)
        assertEquals(HiveHex.b64StdEncode(ByteArray(60)), file.readText())
        // Only remakeIdentity replaces a damaged seed, giving a different node id.
        val remade = HiveJoinFlow.remakeIdentity(seeds) as HiveJoinFlow.EnsureOutcome.Ready
        assertNotEquals(made.identity.nodeId, remade.identity.nodeId)
    }

    @Test fun secureBoxSealsUnderAKeystoreKey() {
        val box = SecureBox(StoreKey.aes("jin-test-box-v1"))
        val sealed = box.seal("hello")
        assertEquals("hello", box.open(sealed))
        assertEquals("hello", String(box.openChars(sealed)!!))
        // Changing the last byte of the sealed data makes open return null rather than throw.
        val bytes = android.util.Base64.decode(sealed, 0).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(box.open(android.util.Base64.encodeToString(bytes, 0)))
        // Text sealed under one key name does not open under another.
        assertNull(SecureBox(StoreKey.aes("jin-test-other-v1")).open(sealed))
    }

    @Test fun showsACodeSendsTheJoinAndSyncsBothWays() {
        val dir = File(ctx.filesDir, "hivestore")
        val id = (HiveJoinFlow.ensureIdentity(AndroidKeystoreSeedStore.forApp(ctx)) as HiveJoinFlow.EnsureOutcome.Ready).identity
        val join = HiveJoinStateStore(HiveJoinStateStore.fileFor(dir))
        val transport = HttpHiveTransport()
        // Sending before beginJoin has issued a code fails with NO_CODE.
        assertEquals("NO_CODE", (HiveJoinFlow.sendJoin(id, join, transport, HiveClientTest.COURT, "Pixel") as HiveJoinFlow.SendOutcome.Failed).code)
        val code = HiveJoinFlow.beginJoin(id, join)
        // While a join is pending, beginJoin returns the same code again.
        assertEquals(code, HiveJoinFlow.beginJoin(id, join))
        assertEquals(HiveJoinFlow.SendOutcome.Sent(false), HiveJoinFlow.sendJoin(id, join, transport, HiveClientTest.COURT, "Pixel"))
        // Sending leaves the state at CODE_SHOWN and records sendState SENT.
        assertEquals(HiveJoinState.CODE_SHOWN to "SENT", join.read().let { it.state to it.sendState })

        val other = HiveStoreClient(HiveClientTest.COURT, HiveClientTest.enrolled())
        val theirs = File(dir, "theirs.txt").apply { writeText("from another device") }
        val theirHash = (other.putFile(theirs) as HiveResult.Ok).value.objectHash
        // The court's object count can include objects from other tests on the same server, so
        // pulled is compared with this count rather than with 1.
        val courtHolds = (((other.gossipSummary() as HiveResult.Ok).value["objects"] as Map<*, *>)["hashes"] as List<*>).size

        // Free space is fixed at 2^40 bytes, so the free-space floor never refuses.
        val local = HiveStore(File(dir, "store"), id.nodeId, freeSpaceProvider = { 1L shl 40 })
        local.putBytes("mine 1".toByteArray(), "m1")
        local.putBytes("mine 2".toByteArray(), "m2")
        val sync = HiveSync(local, HiveStoreClient(HiveClientTest.COURT + "/", id), HiveSync.stateFileFor(dir), join)
        // The first sync pulls every object the court holds, pushes both local objects, marks the
        // join JOINED, saves pushed=2, and ends the ledger with replica-complete.
        val first = sync.syncOnce()
        assertEquals(emptyList<HiveSyncFailure>(), first.failures)
        assertEquals(courtHolds to 2, first.pulled to first.pushed)
        assertEquals(HiveJoinState.JOINED, join.read().state)
        assertEquals(2, HiveSyncState.load(HiveSync.stateFileFor(dir))!!.pushed)
        assertTrue(local.verify(theirHash).ok)
        assertEquals("replica-complete", local.ledgerRecords().last().op)
        val second = sync.syncOnce()
        // With both sides already matching, a second sync moves nothing.
        assertEquals(Triple(0, 0, emptyList<HiveSyncFailure>()), Triple(second.pulled, second.pushed, second.failures))
        // A store with no room skips every object, and each skipped one is waiting once.
        val full = HiveSync(HiveStore(File(dir, "full"), id.nodeId, 1, { 1L shl 40 }), HiveStoreClient(HiveClientTest.COURT, id)).syncOnce()
        assertTrue(full.skippedNoRoom > 0)
        assertEquals(full.skippedNoRoom, full.waitingCount)
    }
}
