package brirorio.holdings.agents

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.security.keystore.UserNotAuthenticatedException
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import holdings.brirorio.jincore.HostTest
import holdings.brirorio.jincore.StoreKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AgentsActivityTest : HostTest() {
    private val a by lazy { Robolectric.buildActivity(AgentsActivity::class.java).setup().get() }
    private val tag = System.nanoTime().toString(36)

    private fun <T : View> v(id: Int): T = a.requireViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun tap(id: Int) = v<View>(id).performClick()
    private fun type(id: Int, s: String) = v<EditText>(id).setText(s)
    private fun rows(id: Int) = (0 until v<LinearLayout>(id).childCount).map { v<LinearLayout>(id).getChildAt(it) }
    private fun names() = rows(R.id.agents_list).map { it.requireViewById<TextView>(R.id.agent_name).text.toString() }
    private fun said() = rows(R.id.chat_messages).map { it.requireViewById<TextView>(R.id.msg_text).text.toString() }

    /** Runs the main looper until [cond] holds: the activity's work runs on its own threads. */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("waited for $what; status: ${text(R.id.agents_status)}")
            Thread.sleep(20)
        }
    }

    private fun buy(name: String) {
        type(R.id.buy_name, name)
        tap(R.id.buy_testnet_button)
        until("the purchase") { v<View>(R.id.buy_testnet_button).isEnabled }
    }

    @Test fun startsOnWelcomeAndBeginOpensTheAgentsTabWithTheOwnerId() {
        assertEquals(View.VISIBLE, v<View>(R.id.welcome_root).visibility)
        tap(R.id.welcome_begin)
        assertEquals(View.GONE, v<View>(R.id.welcome_root).visibility)
        assertTrue(v<View>(R.id.agents_status).isShown)
        assertTrue(text(R.id.owner_id_diag).startsWith("owner-"))
        tap(R.id.tab_buy)
        assertTrue(v<View>(R.id.buy_name).isShown && !v<View>(R.id.agents_status).isShown)
    }

    @Test fun buysOnTestnetRefusesABadOrTakenNameAndClaimsTheAgents() {
        until("the court's attest") { text(R.id.agents_status).contains("This phone is linked") }
        buy(" ")
        assertEquals("A name needs 2 to 48 characters.", text(R.id.buy_result))
        buy("Ada $tag")
        assertEquals("Ada $tag — ada-$tag@capsa.bsv", text(R.id.buy_result))
        buy("Bo $tag")
        buy("ADA $tag")
        assertEquals("That name is taken — pick another name for your agent.", text(R.id.buy_result))
        assertEquals(listOf("Ada $tag", "Bo $tag"), names().filter { it.endsWith(tag) })
        assertTrue(v<View>(R.id.buy_usd_button).isEnabled.not())

        tap(R.id.agents_status)   // CLAIM
        until("the claim") { text(R.id.agents_status).startsWith("Claimed 2 agent(s)") }
        tap(R.id.agents_status)   // SHOW_AGENT: nothing left to do
        assertEquals(View.GONE, v<View>(R.id.agents_offline).visibility)
    }

    @Test fun searchSortAndPinOrderTheRows() {
        until("the roster") { text(R.id.agents_status).contains("linked") }
        buy("Zed $tag"); buy("Amy $tag")
        type(R.id.agents_search, tag)
        assertEquals(listOf("Amy $tag", "Zed $tag"), names())
        tap(R.id.agents_sort)   // NEWEST
        assertEquals(listOf("Amy $tag", "Zed $tag"), names())
        tap(R.id.agents_sort)   // OLDEST
        assertEquals(listOf("Zed $tag", "Amy $tag"), names())
        tap(R.id.agents_sort)   // NAME, then pin Zed on top
        rows(R.id.agents_list)[1].requireViewById<View>(R.id.agent_pin).performClick()
        assertEquals(listOf("Zed $tag", "Amy $tag"), names())
        type(R.id.agents_search, "amy $tag")
        assertEquals(listOf("Amy $tag"), names())
        type(R.id.buy_search, "amy")
        assertEquals("amy@capsa.bsv — US$5.00 on testnet", text(R.id.buy_result))
        type(R.id.buy_search, "a")
        assertEquals("A handle is 2 to 24 letters or digits, - or _.", text(R.id.buy_result))
    }

    @Test fun chatsWithTheChosenAgentAndSaysHonestlyWhatItCannotDo() {
        until("the roster") { text(R.id.agents_status).contains("linked") }
        buy("Cy $tag"); buy("Di $tag")
        rows(R.id.agents_list).first { it.requireViewById<TextView>(R.id.agent_name).text == "Cy $tag" }.performClick()
        assertEquals("Cy $tag — cy-$tag@capsa.bsv", text(R.id.chat_header))
        assertEquals(5, text(R.id.chat_capabilities).lines().size)
        tap(R.id.chat_send)   // blank: nothing is sent
        assertEquals(0, rows(R.id.chat_messages).size)
        type(R.id.chat_input, "hello")
        tap(R.id.chat_send)
        rows(R.id.agents_list).first { it.requireViewById<TextView>(R.id.agent_name).text == "Di $tag" }.performClick()   // the reply is still Cy's
        until("the reply") { said().size == 2 }
        assertTrue(said()[1].startsWith("I can't do that yet — the court runner is in rehearsal mode"))
        tap(R.id.chat_voice)
        assertEquals(Capabilities.cantDoYet("voice input"), said()[2])
        tap(R.id.chat_export)
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("You: hello\nCy $tag: I can't do that yet"))
    }

    @Test fun anAgentTheFacesServiceDoesNotHoldIsRefusedAndWaitingCanBeStopped() {
        OwnedAgentsCache(PrefsKeyValue(RuntimeEnvironment.getApplication()), SecureBox(StoreKey.aes("agents-box-v1"))).add(PurchaseClient.OwnedAgent("ghost-$tag", "public", "Ghost", "ghost@capsa.bsv", "", "w", true, "active"))
        rows(R.id.agents_list).first { it.requireViewById<TextView>(R.id.agent_name).text == "Ghost" }.performClick()
        type(R.id.chat_input, "anyone there?")
        tap(R.id.chat_send)
        until("the refusal") { said().size == 2 }
        assertEquals("That agent is not held by the faces service, so it cannot chat.", said()[1])

        type(R.id.chat_input, "wait")
        tap(R.id.chat_send)
        assertEquals(View.VISIBLE, v<View>(R.id.chat_cancel).visibility)
        tap(R.id.chat_cancel)
        assertEquals("Stopped waiting for the reply.", said().last())
        assertTrue(v<View>(R.id.chat_send).isEnabled)
    }

    @Test fun aLockedKeyPromptsOnceThenRetriesOrReportsNotConfirmed() {
        shadowOf(a.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        var runs = 0
        var failed: String? = null
        val work = { if (runs++ == 0) throw UserNotAuthenticatedException() }
        a.withKey("Unlock", { failed = it }, work)
        until("the prompt") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val prompt = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        until("the retry") { runs == 2 }
        runs = 0
        a.withKey("Unlock", { failed = it }, work)
        until("the prompt") { shadowOf(a).peekNextStartedActivityForResult() != null }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Not confirmed.", failed)
    }

    @Test fun jinBrowsersAnswerToALinkIsShown() {
        until("the court's attest") { text(R.id.agents_status).contains("This phone is linked") }
        shadowOf(a).callOnActivityResult(2, Activity.RESULT_CANCELED, null)   // the LINK request; Jin Browser is played here
        assertEquals("Not linked. Jin Browser did not approve it. Open Jin Browser, sign in, then tap Link again.", text(R.id.agents_status))
        shadowOf(a).callOnActivityResult(2, Activity.RESULT_OK, Intent().putExtra("linked", false).putExtra("note", "Sign in first."))
        assertEquals("Sign in first.", text(R.id.agents_status))
        shadowOf(a).callOnActivityResult(2, Activity.RESULT_OK, Intent().putExtra("linked", true))
        assertEquals("Linked to your Jin account.", text(R.id.agents_status))
        until("the attest that follows") { text(R.id.agents_status).contains("This phone is linked") }
    }
}
