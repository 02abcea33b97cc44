package brirorio.holdings.agents

import android.view.View
import android.widget.TextView
import holdings.brirorio.jincore.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AgentsActivityTest : HostTest() {
    private val a = Robolectric.buildActivity(AgentsActivity::class.java).setup().get()

    private fun <T : View> v(id: Int): T = a.requireViewById(id)

    @Test fun startsOnWelcomeAndBeginOpensTheAgentsTabWithTheOwnerId() {
        assertEquals(View.VISIBLE, v<View>(R.id.welcome_root).visibility)
        v<View>(R.id.welcome_begin).performClick()
        assertEquals(View.GONE, v<View>(R.id.welcome_root).visibility)
        assertTrue(v<View>(R.id.agents_status).isShown)
        assertTrue(v<TextView>(R.id.owner_id_diag).text.startsWith("owner-"))
    }
}
