/*
 * Checks how the address bar turns free text into a result: classify sorts input by its shape into
 * a web address, a failure, or null when a paymail lookup is needed. Lookups run discovery, then
 * the pki fetch, then an identity check, through a fetch function that maps a URL to a status and
 * a body. PaymailBinding's check and its base58 helpers are called directly. Wallet's helpers are
 * covered for address networks, balance URLs and JSON, satoshi formatting and the receive QR.
 */
package holdings.brirorio.jincore

import android.util.Base64
import holdings.brirorio.jincore.JinResolver.Result
import holdings.brirorio.jincore.PaymailBinding.State
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Address-bar input resolved (paymail, .bsv names, places, URLs), the paymail identity check, and the wallet view. */
class ResolverTest : HostTest() {
    // secp256k1's generator point, compressed, and its mainnet address
    private val key = "0279be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
    /**
     * keyAddr has to be the address that key owns, because the identity check compares the two;
     * each refusal case below breaks just one of them.
     */
    private val keyAddr = "1BgGZ9tcN4rm9KBzDn7KprQz87SZ26SAMH"

    @Test fun `a bsv name resolves at Jin's paymail host`() {
        val r = JinResolver.resolve(" Alice.bsv") as Result.Paymail
        assertEquals("alice@capsa.bsv", r.handle)
        assertEquals("https://paymail.brirorio.holdings/.well-known/bsvalias", r.discoveryUrl)
        assertEquals("https://paymail.brirorio.holdings/api/v1/bsvalias/id/alice@capsa.bsv", r.pkiUrl)
        assertEquals("main", Wallet.network(r.address!!))
        assertEquals("Alice", r.profile!!.getString("name"))
        // Sorting makes the check independent of the order in which the host listed its
        // capabilities.
        assertEquals(listOf(JinResolver.PROFILE_CAP, "pki"), r.capabilities.sorted())
        // A handle its host does not know comes back as a Failure that carries the handle and the
        // 404 reason, not as an exception.
        assertEquals(Result.Failure("carol@capsa.bsv", "paymail not found on its host (404)"), JinResolver.resolve("carol@capsa.bsv"))
    }

    @Test fun `input is classified by shape`() {
        // A leading "$" and surrounding spaces are stripped before the shape is judged.
        assertEquals(Result.Web("https://x.org/a"), JinResolver.classify(" \$https://x.org/a"))
        // A bare place name maps to a page under COURT.
        assertEquals(Result.Web(JinResolver.COURT + "/jin-browser.html"), JinResolver.classify("Browser"))
        assertEquals(Result.Web("https://example.com:8443/a"), JinResolver.classify("example.com:8443/a"))
        // Blank input fails with reason "empty" and keeps the raw input as given.
        assertEquals(Result.Failure("  ", "empty"), JinResolver.classify("  "))
        assertEquals("not a URL, paymail, .bsv name, or Jin place", (JinResolver.classify("two words") as Result.Failure).reason)
        // null means the text has a paymail's shape and needs a network lookup, which classify
        // does not do.
        assertNull(JinResolver.classify("bob@example.com"))
        assertEquals("bob@example.com", JinResolver.normalizePaymail("\$Bob@Example.COM "))
        assertEquals("bob@capsa.bsv", JinResolver.normalizePaymail("bob.bsv"))
        // A bare domain has no alias part, so it is not normalized into a paymail.
        assertNull(JinResolver.normalizePaymail("capsa.bsv"))
    }

    /** A paymail host for alice@x.org, found through DNS SRV, whose pki answer is [pki]. */
    private fun host(pki: JSONObject): (String) -> Pair<Int, String> = { url ->
        when (url) {
            "https://dns.google/resolve?name=_bsvalias._tcp.x.org&type=SRV" -> 200 to """{"Answer":[{"data":"1 10 8443 pm.x.org."}]}"""
            "https://pm.x.org:8443/.well-known/bsvalias" -> 200 to """{"capabilities":{"pki":"https://pm.x.org/id/{alias}/{domain.tld}"}}"""
            "https://pm.x.org/id/alice/x.org" -> 200 to pki.toString()
            else -> 404 to ""
        }
    }

    @Test fun `the host must serve the asked handle and a key that owns its address`() {
        // The SRV answer's port 8443 and target pm.x.org steer discovery, and the pki template's
        // {alias} and {domain.tld} expand to /id/alice/x.org, which the host function serves.
        val ok = JinResolver.resolve("alice@x.org", host(JSONObject().put("pubkey", key).put("address", keyAddr))) as Result.Paymail
        assertEquals("DNS SRV _bsvalias._tcp.x.org -> pm.x.org:8443", ok.discoveryNote)
        // The host advertises only pki, so the missing profile is explained in profileNote and the
        // lookup still succeeds.
        assertEquals("host does not advertise the public-profile capability", ok.profileNote)
        // Each case feeds a pki answer with exactly one field wrong and returns the refusal
        // reason.
        fun refused(pki: JSONObject) = (JinResolver.resolve("alice@x.org", host(pki)) as Result.Failure).reason
        assertEquals("identity check failed: host answered for bob@x.org, not alice@x.org",
            refused(JSONObject().put("handle", "bob@x.org").put("pubkey", key)))
        assertEquals("identity check failed: host address does not belong to its key",
            refused(JSONObject().put("pubkey", key.replaceRange(2, 4, "00")).put("address", keyAddr)))
        assertEquals("identity check failed: host key is not a compressed secp256k1 key", refused(JSONObject().put("pubkey", "04" + key)))
        // Replacing every 'B' breaks the address's checksum, so it no longer reads as an address.
        assertEquals("identity check failed: host address is not a valid address",
            refused(JSONObject().put("pubkey", key).put("address", keyAddr.replace('B', 'C'))))
        // With no key to check, an address alone leaves the binding UNVERIFIED rather than
        // refused.
        assertEquals(State.UNVERIFIED, PaymailBinding.check("a@x.org", "A@X.org", null, keyAddr).state)
        // Hex case in the key does not matter, and no address is needed for a MATCH.
        assertEquals(State.MATCH, PaymailBinding.check("a@x.org", "a@x.org", key.uppercase(), null).state)
    }

    @Test fun `base58check decoding`() {
        // Each leading '1' decodes to a zero byte and 'z' is digit 57, which gives [0, 0, 57].
        assertArrayEquals(byteArrayOf(0, 0, 57), PaymailBinding.base58Decode("11z"))
        // 'O', '0' and 'l' lie outside the base58 alphabet, so decoding returns null.
        assertNull(PaymailBinding.base58Decode("1O0l"))
        assertFalse(PaymailBinding.checksumOk(byteArrayOf(0, 1, 2, 3)))
    }

    @Test fun `the wallet view reads networks, balances and draws the receive QR`() {
        // A leading 1 or 3 reads as mainnet and m as testnet.
        assertEquals("main", Wallet.network("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2"))
        assertEquals("main", Wallet.network("3J98t1WpEZ73CNmQviecrnyiWrnqRhWNLy"))
        assertEquals("test", Wallet.network("mipcBbFg9gMiCh81Kj8tqqdgoZub1ZJRfn"))
        // The cases are a changed last character, a leading space, a too-short string and a
        // paymail; each gives null.
        for (bad in listOf("1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN3", " 1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2", "1BvBMS", "alice@capsa.bsv"))
            assertNull(bad, Wallet.network(bad))
        // The testnet address picks the "test" path segment.
        assertEquals("https://api.whatsonchain.com/v1/bsv/test/address/mipcBbFg9gMiCh81Kj8tqqdgoZub1ZJRfn/balance",
            Wallet.balanceUrl("mipcBbFg9gMiCh81Kj8tqqdgoZub1ZJRfn"))
        // total is confirmed plus unconfirmed: 12,000,000 + 5,000 = 12,005,000.
        assertEquals(12_005_000L, Wallet.parseBalance("""{"confirmed":12000000,"unconfirmed":5000}""").total)
        assertEquals(7L, Wallet.parseBalance("""{"confirmed":7}""").total)
        // A missing unconfirmed counts as zero, but a missing confirmed throws.
        assertTrue(runCatching { Wallet.parseBalance("""{"unconfirmed":7}""") }.isFailure)
        // Formatted with eight decimals at 100,000,000 satoshis per BSV, and the sign is kept.
        assertEquals("0.12000000 BSV", Wallet.bsv(12_000_000))
        assertEquals("-1.00000001 BSV", Wallet.bsv(-100_000_001))
        // The matrix is asked for at 100 px wide.
        val m = Wallet.qrMatrix(Wallet.receivePayload("alice@capsa.bsv"), 100)
        assertEquals(100, m.width)
        assertTrue(m.get(m.width / 2 - 40, m.height / 2 - 40))   // inside the top-left finder
        val uri = Wallet.qrDataUri("alice@capsa.bsv", 64)
        assertTrue(uri.startsWith("data:image/png;base64,"))
        // The payload after the comma must decode as non-empty base64 PNG data.
        assertTrue(Base64.decode(uri.substringAfter(","), Base64.DEFAULT).isNotEmpty())
    }
}
