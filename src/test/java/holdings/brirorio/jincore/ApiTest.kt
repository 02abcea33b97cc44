package holdings.brirorio.jincore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The Api with its offline copy per path, and the local-first backend on 127.0.0.1:18080. */
class ApiTest : HostTest() {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun `the local backend answers first`() {
        assertEquals(18080, LocalBackend.probeLocal())
        val r = Api(ctx).get("/")
        assertEquals("local backend", r.json!!.getString("from"))
        assertFalse(r.offline)
        // no such page locally, and the hosted box has none either
        assertNull(LocalBackend.fetch("/nowhere", 18080))
        assertEquals(listOf("https://api.example/x"), LocalBackend.urlsFor("x", null))
    }

    @Test fun `a failed fetch serves that path's own saved answer`() {
        var up = true
        val api = Api(ctx, { url -> if (up) 200 to """{"url":"$url"}""" else 503 to null }, useLocal = false)
        api.get("/v1/a"); api.get("/v1/b")
        up = false
        val a = api.get("/v1/a")
        assertTrue(a.offline)
        assertEquals("https://backend.example/v1/a", a.json!!.getString("url"))
        assertEquals("court answered non-200", a.error)
        val none = api.get("/v1/c")
        assertEquals(Api.Reply(null, null, "court answered non-200"), none)
        up = true
        val bad = Api(ctx, { 200 to "<html>" }, useLocal = false).get("/v1/b")
        assertEquals("https://backend.example/v1/b", bad.json!!.getString("url"))   // an invalid body is never saved
    }

    @Test fun `page paths map to sections and seat ids to names`() {
        assertEquals("capsa", Api.routeFor("/capsa/"))
        assertEquals("home", Api.routeFor("/jin-v3.html?x=1#top"))
        assertEquals("downloads", Api.routeFor("/Downloads-Hub.html"))
        assertNull(Api.routeFor("/capsa/receive"))
        assertEquals("Chief Justice", Api.seatName("chief-justice"))
    }
}
