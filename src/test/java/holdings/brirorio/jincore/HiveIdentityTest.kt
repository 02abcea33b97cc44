/*
 * Checks the identity and encoding pieces as plain JUnit, with no Android host. HiveEd25519 is
 * compared with fixed expected values and with the JDK's own Ed25519 provider. HiveStoreIdentity
 * is checked for derivation from its seed and for export and import. HiveCanon and HiveJson are
 * checked in both directions, HiveHex for its one accepted form of each encoding, and OwnerSession
 * for reading its lock state on every call.
 */
package holdings.brirorio.jincore

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

class HiveIdentityTest {
    /**
     * Two hex characters per byte; a character that is not hex makes toInt(16) throw.
     */
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    private val rfcSeed = unhex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60")

    @Test fun ed25519MatchesRfc8032AndTheJdk() {
        assertEquals("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a", HiveHex.hex(HiveEd25519.publicKey(rfcSeed)))
        val sig = HiveEd25519.sign(rfcSeed, ByteArray(0))
        assertEquals("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bac" +
            "c61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b", HiveHex.hex(sig))
        val msg = "jin-hive-store-auth".toByteArray()
        // The JDK signer gets its key through HiveEd25519.pkcs8Encode, so this checks the encoding
        // as well as the signing.
        val jdk = Signature.getInstance("Ed25519").run {
            initSign(KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(HiveEd25519.pkcs8Encode(rfcSeed))))
            update(msg); sign()
        }
        // Ed25519 signatures are deterministic, so both signers must produce identical bytes.
        assertArrayEquals(jdk, HiveEd25519.sign(rfcSeed, msg))
        val pub = HiveEd25519.publicKey(rfcSeed)
        assertTrue(HiveEd25519.verify(pub, msg, jdk))
        // Appending one byte to the message must make verification fail.
        assertFalse(HiveEd25519.verify(pub, msg + 1, jdk))
    }

    @Test fun identityComesFromItsSeedAndSurvivesExport() {
        val id = HiveStoreIdentity.fromSeed(rfcSeed)
        // nodeId and publicKeyB64Url depend only on the seed, so a fixed seed gives fixed values.
        assertEquals("node-21fe31dfa154a261", id.nodeId)
        assertEquals("11qYAYKxCrfVS_7TyWQHOg7hcvPapiMlrwIaaPcHURo", id.publicKeyB64Url)
        val json = id.exportIdentityJson()
        // The export writes the private key in a privateKey field, and the expected start of that
        // value is fixed.
        assertTrue(json.contains("\"privateKey\":\"MC4UJHAxOIKFR6BhFVZDGJ6k"))
        assertEquals(id.nodeId, HiveStoreIdentity.fromIdentityJson(json).nodeId)
        val other = HiveStoreIdentity.fromSeed(ByteArray(32) { 7 })
        // Swapping in another key's public half must make import fail, so fromIdentityJson checks
        // the public key against the private one.
        val wrong = json.replace(id.publicKeyB64Url, other.publicKeyB64Url)
        assertTrue(runCatching { HiveStoreIdentity.fromIdentityJson(wrong) }.isFailure)
        assertTrue(HiveEd25519.verify(id.publicKeyRaw, "x".toByteArray(), id.sign("x")))
    }

    @Test fun jsonWriterAndReaderRoundTripWhatTheLedgerHashes() {
        // Values cover a quote, a backslash, a newline, a control character, a slash, non-ASCII
        // text, U+2028, a null and a list holding a map.
        val m = linkedMapOf<String, Any?>("z" to 1L, "a" to "q\"\\\n\u0001/é\u2028", "n" to null,
            "l" to listOf(true, 2.5, linkedMapOf("y" to 1, "b" to false)))
        val text = HiveCanon.stringifyOrdered(m)
        // Key order is kept. Only the quote, backslash, newline and control character are escaped;
        // the slash, é and U+2028 are written as they are.
        assertEquals("{\"z\":1,\"a\":\"q\\\"\\\\\\n\\u0001/é\u2028\",\"n\":null,\"l\":[true,2.5,{\"y\":1,\"b\":false}]}", text)
        // Surrounding whitespace is accepted.
        val back = HiveJson.parseObject(" $text\n")
        assertEquals(listOf("z", "a", "n", "l"), back.keys.toList())
        // Integer numbers are read back as Long.
        assertEquals(1L, back["z"])
        assertEquals(text, HiveCanon.stringifyOrdered(back))
        // canon sorts keys at every depth, including maps inside lists.
        assertEquals("{\"a\":{\"b\":1,\"c\":2},\"z\":[{\"d\":3,\"e\":4}]}",
            HiveCanon.canon(linkedMapOf("z" to listOf(linkedMapOf("e" to 4, "d" to 3)), "a" to linkedMapOf("c" to 2, "b" to 1))))
        // An escaped surrogate pair is joined into one code point.
        assertEquals("\uD83D\uDE00", HiveJson.parseObject("{\"s\":\"\\ud83d\\ude00\"}")["s"])
        // In order: two objects, an array at the top, a leading zero, a misspelled literal, single
        // quotes and a trailing comma, each of which must be refused.
        for (bad in listOf("{\"a\":1}\n{\"a\":2}", "[1]", "{\"a\":01}", "{\"a\":tru}", "{'a':1}", "{\"a\":1,}"))
            assertTrue(bad, runCatching { HiveJson.parseObject(bad) }.isFailure)
        // NaN and an object of no JSON type are refused, not written.
        assertTrue(runCatching { HiveCanon.stringifyOrdered(Double.NaN) }.isFailure)
        assertTrue(runCatching { HiveCanon.stringifyOrdered(Any()) }.isFailure)
    }

    @Test fun hashesAndBase64HaveOneForm() {
        assertTrue(HiveHex.isHash(HiveStore.sha256Hex("x")))
        // Only lowercase hex is a hash; a path-like string of the right length is refused too.
        assertFalse(HiveHex.isHash(HiveStore.sha256Hex("x").uppercase()))
        assertFalse(HiveHex.isHash("../" + "a".repeat(61)))
        // 64 bytes are 512 bits: 85 full six-bit groups plus two bits that make the final "w",
        // with no padding.
        assertEquals("_".repeat(85) + "w", HiveHex.b64UrlEncode(ByteArray(64) { -1 }))
        // The URL decoder takes '-' and '_' and tolerates '=' padding.
        assertArrayEquals(byteArrayOf(-5, -1), HiveHex.b64UrlDecode("-_8="))
        // The standard encoder uses '+' and '/' and pads.
        assertEquals("+/8=", HiveHex.b64StdEncode(byteArrayOf(-5, -1)))
        assertTrue(runCatching { HiveHex.b64StdDecode("not base64!") }.isFailure)
    }

    @Test fun ownerIsWhoeverHasTheDeviceUnlocked() {
        var unlocked = false
        // The lambda is read on each isOwner call, so a later unlock counts.
        val session = OwnerSession { unlocked }
        assertFalse(session.isOwner())
        unlocked = true
        assertTrue(session.isOwner())
    }
}
