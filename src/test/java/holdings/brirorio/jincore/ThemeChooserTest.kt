/*
 * Drives ThemeChooserActivity under Robolectric by walking its view tree, clicking views found by
 * their visible text or content description, and then reading ThemeClient, ThemeCatalog and
 * PackSwapManager. Results that appear later are awaited with settle before the asserts run.
 */
package holdings.brirorio.jincore

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Theme screen: whole themes, single layers, the market and design packs. */
class ThemeChooserTest : HostTest() {

    private lateinit var a: ThemeChooserActivity

    /**
     * Depth-first, with each parent before its children, so list order follows on-screen tree
     * order.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun texts() = all(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * Clicks the first clickable TextView whose text matches exactly; first throws if there is
     * none.
     */
    private fun tap(text: String) = all(a.window.decorView).first { it.isClickable && (it as? TextView)?.text?.toString() == text }.performClick()
    /**
     * Clicks the parent of the first TextView whose text starts with the prefix, for rows where
     * the label is a child view.
     */
    private fun tapRow(start: String) =
        (all(a.window.decorView).first { (it as? TextView)?.text?.startsWith(start) == true }.parent as View).performClick()
    /**
     * TextViews are excluded so that the card container is clicked, not a label carrying the same
     * description.
     */
    private fun card(name: String) = all(a.window.decorView).first { it.contentDescription == name && it !is TextView }

    /**
     * Idles the main looper up to 150 times with 20 ms pauses, about three seconds, and returns
     * quietly if the text never shows, leaving the next assert to fail.
     */
    private fun settle(until: (List<String>) -> Boolean) {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until(texts())) return
            Thread.sleep(20)
        }
    }

    /**
     * setup takes the activity through create, start and resume, so the views exist.
     */
    private fun open() { a = Robolectric.buildActivity(ThemeChooserActivity::class.java).setup().get() }

    @Test fun wearsAWholeThemeOrOneLayer() {
        open()
        val t = texts()
        // The summary is the text that comes right after "Theme" in tree order.
        assertEquals("Jin Court · 晉", t[t.indexOf("Theme") + 1])   // the summary under the title
        // Universe headers: Jin Dynasty first, then by name.
        val at = listOf("Jin Dynasty", "Dashedge", "Hyper Mesh", "Porcelain Garden", "Star Observatory", "Three Kingdoms").map { t.indexOf(it) }
        // Jin Dynasty must be found, and the rest must follow in sorted positions.
        assertTrue(at.first() > 0)
        assertEquals(at.sorted(), at)

        // Clicking a card wears that whole theme as an explicit, stamped choice.
        card("Star Observatory").performClick()
        val c = ThemeClient.current(a)
        assertEquals("space", c.base)
        assertTrue(c.explicit && c.ts > 0)

        tapRow("Colors")
        tap("Minimal Dark")
        assertEquals(mapOf(ThemeLayer.COLORS to "plain"), ThemeClient.current(a).layers)
        // The summary names the base and each overridden layer.
        assertTrue("Star Observatory + colors: Minimal Dark" in texts())
        assertEquals(Themes.PLAIN.bg, ThemeCatalog.resolve(ThemeClient.current(a)).colors.bg)

        tap("Use one theme for everything")
        // One theme for everything drops all layers, which leaves the same choice as space alone
        // once explicit and ts are ignored.
        assertEquals(ThemeChoice("space"), ThemeClient.current(a).copy(explicit = false, ts = 0))
    }

    @Test fun marketListsTheStandInPacksAndInstallsThroughTheGate() {
        open()
        tap("Browse packs")
        // The market listing fills in later, so the test waits for a known row.
        settle { "Ink Wash   Free" in it }
        val t = texts()
        assertTrue(t.containsAll(listOf("Ink Wash   Free", "Night Market   Free", "Jade Hall   Paid")))
        assertTrue(t.any { it.startsWith("Priced packs aren't supported yet") })

        val src = CourtThemeSource()
        val ink = src.entries().first { it.id == "ink-wash" }
        // An entry with a zeroed hash makes install refuse the downloaded text and install
        // nothing.
        a.install(src, ink.copy(sha256 = "0".repeat(64)), ThemeChoice("jin"))
        settle { "Not installed: pack does not match the catalog." in it }
        assertTrue("Not installed: pack does not match the catalog." in texts())
        assertNull(ThemeCatalog.pack("ink-wash"))

        a.install(src, ink, ThemeChoice("jin"))
        settle { "Installed Ink Wash." in it }
        assertTrue("Installed Ink Wash." in texts())
        assertNotNull(ThemeCatalog.pack("ink-wash"))
        // Installed: its layers can now be applied one by one.
        tap("Scenery")
        assertEquals(mapOf(ThemeLayer.SCENERY to "ink-wash"), ThemeClient.current(a).layers)
    }

    @Test fun designPackAppliesAndRestoresJinDynasty() {
        open()
        // The first Apply button applies hyper-mesh, and the result message shows up later.
        tap("Apply")
        settle { t -> t.any { it.startsWith("Now wearing Hyper Mesh.") } }
        assertEquals("hyper-mesh", PackSwapManager.activePack(a))
        // th is repainted in place, without reopening the screen.
        assertTrue(a.th.bg != Themes.JIN.bg)   // the open screen repainted at once
        tap("Restore Jin Dynasty")
        settle { "Back to Jin Dynasty." in it }
        assertTrue("Back to Jin Dynasty." in texts())
        assertEquals("jin-dynasty", PackSwapManager.activePack(a))
        assertEquals(Themes.JIN.bg, a.th.bg)
        // After the restore, every stored app name is empty, so no app stays renamed.
        assertEquals(emptyMap<String, String>(), PackSwapManager.currentNames(a).filterValues { it.isNotEmpty() })
    }
}
