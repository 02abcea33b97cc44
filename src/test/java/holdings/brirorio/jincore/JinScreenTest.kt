/*
 * DemoScreen is a JinScreenActivity whose build maps four routes to simple views. Its get and work
 * lambdas and the failReady flag let each test choose what loading, keyed work and onReady do.
 * JinScreenTest drives it in Robolectric by walking the view tree for text, tapping views by
 * label, and idling the main looper while background work posts back. The tests cover the back
 * stack and Home, the boot error screen, load retry and dropped stale results, and withKey's lock
 * prompt, failure and reconfirm paths.
 */
package holdings.brirorio.jincore

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.Looper
import android.security.keystore.UserNotAuthenticatedException
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A Jin screen as an app writes one, on the shared base. */
class DemoScreen : JinScreenActivity() {
    override val app = JinApp.SEARCH
    override val appTitle = "Demo"
    /**
     * Called by load for the "load" route.
     */
    var get: () -> String? = { "loaded" }
    var work: () -> Unit = {}

    /**
     * failReady lives in the companion, so it can be set before buildActivity creates the
     * instance.
     */
    override fun onReady() { if (failReady) throw IllegalStateException("boom") }

    /**
     * my is passed on to load unchanged.
     */
    override fun build(route: String, my: Int) {
        when (route) {
            "home" -> primary(button("Open a") { open("a") })
            "a" -> primary(button("Open b") { open("b") })
            "load" -> load(my, get) { v -> content.addView(tv("Got $v", 14f)) }
            "key" -> primary(button("Do it") { withKey("Unlock") { work() } })
        }
    }

    fun go(r: String) = open(r)

    companion object { var failReady = false }
}

class JinScreenTest : HostTest() {

    /**
     * Depth first, each parent before its children.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: Activity) = all(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * Clicks the first view whose text matches exactly, and throws if there is none.
     */
    private fun tap(a: Activity, text: String) = all(a.window.decorView).first { (it as? TextView)?.text?.toString() == text }.performClick()

    /** Lets background work post back, then runs what it posted. */
    private fun settle(a: Activity, until: String) {
        // Up to 100 rounds of 20 ms. If the text never appears it returns without failing, and the
        // caller's assertion decides.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (texts(a).any { it.contains(until) }) return
            Thread.sleep(20)
        }
    }

    /**
     * setup() runs the activity through create, start and resume.
     */
    private fun screen(): DemoScreen = Robolectric.buildActivity(DemoScreen::class.java).setup().get()

    @Test fun screenKeepsABackStackAndGoesHome() {
        val a = screen()
        // The base adds "Theme" and "Jin Browser" beside the app title and the route's button.
        assertTrue(texts(a).containsAll(listOf("Demo", "Open a", "Theme", "Jin Browser")))
        tap(a, "Open a"); tap(a, "Open b")
        // Home appears once the screen is past the home route.
        assertTrue("Home" in texts(a))
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue("Open b" in texts(a))
        tap(a, "Home")
        assertTrue("Open a" in texts(a))
        a.onBackPressedDispatcher.onBackPressed()
        // Back at the home route, going back finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test fun aThrowingSetupShowsTheBootErrorScreen() {
        DemoScreen.failReady = true
        // The flag is reset in finally, so later screens in the same JVM start normally.
        val a = try { screen() } finally { DemoScreen.failReady = false }
        assertTrue(texts(a).containsAll(listOf("This screen hit a problem starting", "IllegalStateException")))
        tap(a, "Go back")
        assertTrue(a.isFinishing)
    }

    @Test fun loadOffersARetryAndDropsStaleResults() {
        val a = screen()
        a.get = { throw IllegalStateException("offline") }
        a.go("load")
        settle(a, "Can't reach")
        assertTrue("Can't reach the court right now." in texts(a))
        a.get = { "rows" }
        // Retry runs get again on the same route.
        tap(a, "Try again")
        settle(a, "Got rows")
        assertTrue("Got rows" in texts(a))

        val gate = CountDownLatch(1)
        a.get = { gate.await(); "late" }
        a.go("load")
        // go("a") renders again before the held load returns, so its result must be dropped.
        a.go("a")          // a newer render makes the pending result stale
        gate.countDown()
        // settle waits its full time here, since the text must never appear.
        settle(a, "Got late")
        assertFalse(texts(a).any { it == "Got late" })
    }

    @Test fun withKeyAsksForALockAndReportsFailures() {
        // The shadow keyguard comes from the application context through a(), before any screen
        // exists.
        val km = shadowOf(a().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
        km.setIsDeviceSecure(false)
        var a = screen().apply { go("key") }
        tap(a, "Do it")
        // With no secure lock, withKey asks the user to set one and does not run work.
        assertTrue(texts(a).any { it.startsWith("Set a screen lock") })

        km.setIsDeviceSecure(true)
        a = screen().apply { go("key"); work = { throw IllegalStateException("key gone") } }
        tap(a, "Do it")
        // A failure other than a missing unlock is reported as "Could not confirm."
        settle(a, "Could not confirm.")
        assertTrue("Could not confirm." in texts(a))

        // The key wants a fresh unlock: confirm the lock, then the work runs again.
        var tries = 0
        // The first call throws UserNotAuthenticatedException, so the screen starts a lock-confirm
        // activity for a result; RESULT_OK must run work again, bringing tries to 2.
        a = screen().apply { go("key"); work = { if (++tries == 1) throw UserNotAuthenticatedException() } }
        tap(a, "Do it")
        val sa = shadowOf(a)
        // Waits until the confirm activity has been started.
        repeat(100) { if (sa.peekNextStartedActivityForResult() == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // Waits up to about two seconds for the second run of work.
        repeat(100) { if (tries < 2) Thread.sleep(20) }
        assertEquals(2, tries)
        // Reset so the next tap fails once again.
        tries = 0
        tap(a, "Do it")
        repeat(100) { if (sa.peekNextStartedActivityForResult() == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled confirmation shows "Not confirmed." instead of running work again.
        assertTrue("Not confirmed." in texts(a))
    }

    private fun a(): Context = org.robolectric.RuntimeEnvironment.getApplication()
}
