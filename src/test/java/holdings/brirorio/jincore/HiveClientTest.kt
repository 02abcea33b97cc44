/*
 * Exercises HiveStoreClient against the server that StubServer serves at COURT, then against an
 * in-test HiveTransport whose replies the test sets. enrolled() makes a random identity and posts
 * its enrollment first, so every live request after it is signed by a device the server knows.
 * ok() and err() turn a HiveResult into its value or into a "status code" string, so each check
 * fits on one line. The last test records each request's URL and headers to check the path, the
 * header order, the signed text, and how error replies become Err values.
 */
package holdings.brirorio.jincore

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.ConscryptMode
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.SecureRandom

/** HiveStoreClient against the stand-in store, and its reading of replies. */
@ConscryptMode(ConscryptMode.Mode.OFF)   // the JDK's TLS, not Conscrypt's
class HiveClientTest : HostTest() {
    @get:Rule val tmp = TemporaryFolder()

    companion object {
        const val COURT = "https://court.example"

        /** A fresh identity the stand-in court has enrolled. */
        fun enrolled(): HiveStoreIdentity {
            val id = HiveStoreIdentity.fromSeed(ByteArray(32).also { SecureRandom().nextBytes(it) })
            // Enrollment must succeed before the identity is used, so a failed post fails the
            // calling test here rather than later as 403 UNKNOWN_DEVICE.
            assertTrue(id.postEnrollment(HttpHiveTransport(), COURT, id.buildEnrollment("test device")).isOk)
            return id
        }
    }

    /**
     * Unwraps Ok or throws with the whole result in the message, so a failing call shows its
     * status and code in the report.
     */
    private fun <T> ok(r: HiveResult<T>): T = (r as? HiveResult.Ok)?.value ?: throw AssertionError("not Ok: $r")
    /**
     * The cast is unchecked, so an Ok result fails here with ClassCastException rather than an
     * assertion message.
     */
    private fun err(r: HiveResult<*>): String = (r as HiveResult.Err).let { "${it.status} ${it.code}" }

    @Test fun putsAndGetsAFileWithoutALocalStore() {
        val client = HiveStoreClient("$COURT/", enrolled())
        val block = ByteArray(HiveStore.CHUNK_SIZE).also { SecureRandom().nextBytes(it) }
        // 600,000 bytes: block, block again, then the first 75,712 bytes of block, so the object
        // splits as CHUNK_SIZE + CHUNK_SIZE + 75,712.
        val file = File(tmp.root, "f.bin").apply { writeBytes(block + block + block.copyOf(75_712)) }
        val put = ok(client.putFile(file))
        // The second chunk repeats the first, so two distinct chunks are sent and one is
        // recognised as already held.
        assertEquals(2 to 1, put.chunksSent to put.chunksDeduped)
        assertEquals(600_000L, put.size)
        // The manifest hash is the SHA-256 hex of the raw manifest bytes the server returns.
        assertEquals(put.manifestHash, HiveStore.sha256Hex(ok(client.getManifestRaw(put.objectHash))))
        for (get in listOf(client::getFile, client::getObjectToFile)) {
            // Each getter writes under its own name into a folder that does not exist yet, so both
            // getters must create parent folders.
            val out = File(tmp.root, "new/${get.name}/object.bin")   // into a folder that does not exist yet
            assertEquals(600_000L, ok(get(put.objectHash, out)))
            assertArrayEquals(file.readBytes(), out.readBytes())
        }
        assertEquals(true, ok(client.verify(put.objectHash))["ok"])
        // Putting the same file again is reported as deduplicated.
        assertTrue(ok(client.putFile(file)).deduplicated)
        assertEquals(true, ok(client.ledgerVerify())["ok"])
    }

    @Test fun theStoreRefusesWhatItShould() {
        val id = enrolled()
        val client = HiveStoreClient(COURT, id)
        // An identity that was never enrolled is refused before the request reaches the store.
        assertEquals("403 UNKNOWN_DEVICE", err(HiveStoreClient(COURT, HiveStoreIdentity.fromSeed(ByteArray(32))).list()))
        // The declared hash is of "abd" but the body is "abc", so the server's own hash of the
        // body does not match.
        assertEquals("400 CHUNK_HASH_MISMATCH", err(client.putChunk("abc".byteInputStream(), 3, HiveStore.sha256Hex("abd"))))
        // A well-formed 64-character hash that nothing was stored under.
        assertEquals("404 NOT_FOUND", err(client.getChunk("0".repeat(64))))
        val other = "node-0123456789abcdef"
        // The manifest names another node as its source.
        val manifest = HiveStore.buildManifestBytesStatic(HiveStore.sha256Hex("abc"), 3,
            listOf(HiveChunkRef(HiveStore.sha256Hex("abc"), 3)), "n", "k", "c", "r", other, "t")
        // The chunk is uploaded first, so the refusal that follows can only come from the source
        // check.
        assertTrue(client.putChunk("abc".toByteArray()).isOk)
        // A plain put of a manifest whose source is another node is refused, while the same put
        // marked "replica" is accepted.
        assertEquals("403 SOURCE_MISMATCH", err(client.putManifest(manifest, HiveStore.sha256Hex("abc"))))
        assertTrue(client.putManifest(manifest, HiveStore.sha256Hex("abc"), "replica").isOk)
        val e = id.buildEnrollment("honest")
        // The deviceName is changed after signing, so the signature over the original body no
        // longer matches.
        val tampered = e.copy(bodyJson = e.bodyJson.replace("\"deviceName\":\"honest\"", "\"deviceName\":\"evil\""))
        assertEquals("403 BAD_SIGNATURE", err(id.postEnrollment(HttpHiveTransport(), COURT, tampered)))
    }

    @Test fun readsRepliesAndSignsAsTheProtocolSays() {
        val seen = mutableListOf<Pair<String, Map<String, String>>>()
        // The first reply throws, so the first call goes down the network-failure path.
        var reply: () -> HiveResponse = { throw IOException("offline") }
        val fake = object : HiveTransport {
            override fun request(method: String, url: String, headers: Map<String, String>, body: InputStream?, contentLength: Long): HiveResponse {
                seen += url to headers
                return reply()
            }
        }
        val id = HiveStoreIdentity.fromSeed(ByteArray(32) { 1 })
        val client = HiveStoreClient("https://h/hive/", id, fake)
        // A thrown IOException becomes status 0, code NETWORK, its message, and the last flag set
        // to true.
        assertEquals(HiveResult.Err(0, "NETWORK", "offline", true), client.list())
        assertEquals("https://h/hive/v1/objects", seen[0].first)
        // Exactly these four header names, in this order.
        assertEquals(listOf("x-hive-device", "x-hive-ts", "x-hive-nonce", "x-hive-sig"), seen[0].second.keys.toList())
        // Fixed timestamp and nonce make the signature comparable. The method goes in as "get" and
        // appears as "GET" in the signed text, whose lines are the tag, fingerprint, method, path,
        // an empty line for the empty third argument, the timestamp and the nonce.
        val h = client.signHeadersFixed("get", "/v1/objects", "", "5", "n")
        val text = "jin-hive-store-auth\n${id.fingerprint}\nGET\n/v1/objects\n\n5\nn"
        assertEquals(id.signHex(text), h["x-hive-sig"])
        // An HTTP 200 whose JSON says ok false still becomes Err, carrying the body's code and
        // error.
        reply = { HiveResponse(200, emptyMap(), "{\"ok\":false,\"code\":\"NOPE\",\"error\":\"no\"}".byteInputStream()) }
        assertEquals(HiveResult.Err(200, "NOPE", "no"), client.list())
        // A non-JSON error body gives the code HTTP_<status>, with the body text as the message.
        reply = { HiveResponse(500, emptyMap(), "down".byteInputStream()) }
        assertEquals(HiveResult.Err(500, "HTTP_500", "down"), client.health())
        // Bytes that do not hash to the requested chunk hash are rejected on the client with
        // LOCAL_HASH_MISMATCH.
        reply = { HiveResponse(200, emptyMap(), ByteArray(5).inputStream()) }
        assertEquals("LOCAL_HASH_MISMATCH", (client.getChunk("0".repeat(64)) as HiveResult.Err).code)
    }
}
