package holdings.brirorio.jincore

import android.util.Base64
import holdings.brirorio.jincore.DeviceSignin.CourtReply
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Device sign-in: the signed texts, the link hand-off to Jin Browser and the reading of the court's replies. */
class DeviceTest : HostTest() {

    @Test fun `attest signs with the device key and the court binds it`() {
        assertEquals(JinAccount.State.BOUND, JinAccount.attest())
    }

    @Test fun `the link intent carries a key and a valid signature over the accept text`() {
        val i = JinAccount.linkIntent()
        assertEquals(DeviceLink.ACTION_LINK, i.action)
        assertEquals(DeviceLink.BROWSER_LINK_ACTIVITY, i.component!!.className)
        val pubB64 = i.getStringExtra(DeviceLink.EXTRA_PUB)!!
        val ts = i.getLongExtra(DeviceLink.EXTRA_TS, 0)
        assertTrue(DeviceLink.isFresh(ts))
        val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(pubB64, Base64.DEFAULT)))
        val verify = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(pub); update(DeviceLink.acceptText(DeviceSignin.fingerprint(pubB64), ts).toByteArray())
        }
        assertTrue(verify.verify(Base64.decode(i.getStringExtra(DeviceLink.EXTRA_SIG), Base64.DEFAULT)))
    }

    @Test fun `signed texts and the link body have one form each`() {
        assertEquals("jin-attest\nfp\n7", DeviceSignin.attestText("fp", 7))
        assertEquals("jin-link-approve\na\nb\n7\ncapsa", DeviceLink.approveText("a", "b", 7, DeviceLink.appId(JinApp.CAPSA.pkg)!!))
        // SHA-256 of the empty key bytes
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", DeviceSignin.fingerprint(""))
        val body = DeviceLink.body("A", 1, "s", "L", 2, "ls")
        assertEquals(setOf("devicePub", "ts", "sig", "linkPub", "linkTs", "linkSig"), body.keys().asSequence().toSet())
        assertEquals("agents", DeviceLink.body("A", 1, "s", "L", 2, "ls", "agents").getString("app"))
        assertEquals(false, DeviceLink.isFresh(0, DeviceLink.ACCEPT_TTL_MS + 1))
    }

    @Test fun `court replies are read as silence, refusal or answer`() {
        assertEquals(CourtReply.Silent("empty reply"), DeviceSignin.classifyReply(502, " "))
        assertEquals(CourtReply.Silent("HTML error page"), DeviceSignin.classifyReply(502, "<html>"))
        assertEquals(CourtReply.Silent("not JSON"), DeviceSignin.classifyReply(200, "ok"))
        val bound = DeviceSignin.classifyReply(200, """{"bound":true,"linked":true}""")
        assertEquals(JinAccount.State.BOUND, JinAccount.stateFrom(bound))
        assertEquals(DeviceLink.Outcome.LINKED, DeviceLink.outcome(bound))
        val refused = DeviceSignin.classifyReply(403, """{"error":"bad signature"}""")
        assertEquals(JinAccount.State.NOT_BOUND, JinAccount.stateFrom(refused))
        assertEquals("Court said: bad signature", refused.note())
        assertEquals("Court refused (HTTP 404).", DeviceSignin.classifyReply(404, "{}").note())
        assertEquals(DeviceLink.Outcome.BROWSER_NOT_SIGNED_IN, DeviceLink.outcome(DeviceSignin.classifyReply(404, "{}")))
        assertEquals(JinAccount.State.OFFLINE, JinAccount.stateFrom(CourtReply.Silent("x")))
        // A host that does not answer at all
        val (code, err) = DeviceSignin.postTo("http://127.0.0.1:9/v1/device/attest", JSONObject())
        assertEquals(0, code)
        assertTrue(err.getString("error").startsWith("no answer: ConnectException"))
    }

    @Test fun `signatures and paymail batches are cleaned`() {
        val sig = "MEUCIQ" + "A".repeat(30) + "=="
        assertEquals(sig, DeviceSignin.cleanSignature(" \"MEUCIQ${"A".repeat(15)}\n${"A".repeat(15)}==\" "))
        assertNull(DeviceSignin.cleanSignature("short"))
        assertNull(DeviceSignin.cleanSignature(sig + "!"))
        val batches = DeviceSignin.candidateBatches(List(60) { "User$it@Example.com" } + "alice.bsv" + "user0@example.com" + "nope")
        assertEquals(listOf("replace" to 50, "add" to 11), batches.map { it.first to it.second.size })
        assertEquals("alice@capsa.bsv", batches[1].second.last())
    }
}
