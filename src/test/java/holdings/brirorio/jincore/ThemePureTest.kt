/*
 * Runs the theme area's pure code on the plain JVM: pack validation and its refusal reasons, the
 * stored choice format, the market catalog parser, design-pack sync state and seeded scene
 * geometry. why turns a parse into its refusal text, so each rule is checked as one string.
 */
package holdings.brirorio.jincore

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure parts of the theme area, on the plain JVM. */
class ThemePureTest {

    /**
     * null means the parse was not Rejected.
     */
    private fun why(json: String, bundled: Boolean = false) =
        (ThemePack.parse(json, bundled) as? ThemePack.Result.Rejected)?.why

    /**
     * A complete dark palette of nine colours; the cases below change one value at a time.
     */
    private val pal = """"palette":{"bg":"#111111","surface":"#1B1B1B","surfaceHi":"#262626","accent":"#E0533D",
        "onAccent":"#111111","text":"#F2F0EA","muted":"#A8A49A","ok":"#6FCF97","bad":"#F0624D"}"""

    /**
     * A v1 pack with id "ink"; extra is spliced in raw after author.
     */
    private fun pack(name: String = "Ink", layers: String = pal, schema: String = "jin-theme-pack/1", extra: String = "") =
        """{"schema":"$schema","id":"ink","name":"$name","author":"jin-council"$extra,"layers":{$layers}}"""

    @Test fun shippedPacksParseAsBundledAndAsThirdParty() {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        val assets = File("src/main/assets/design-packs").listFiles()!!.map { it.readText() }
        assertTrue(assets.size >= 2)
        // parseInfo must accept every shipped file, or the !! fails.
        val themes = assets.map { DesignPacks.parseInfo(it)!!.themeJson }
        for (json in BundledPacks.ALL_JSON + themes) {
            assertTrue(json, ThemePack.parse(json, bundled = true) is ThemePack.Result.Ok)
            // Design-pack themes are also pushed to Jin Browser, which admits them as third-party packs.
            assertNull(why(json))
        }
        val ok = (ThemePack.parse(pack()) as ThemePack.Result.Ok).pack
        // A palette alone yields only the COLORS layer.
        assertEquals(setOf(ThemeLayer.COLORS), ok.layers)
        // A pack without a universe falls into "jin".
        assertEquals("jin", ok.universe)
    }

    @Test fun parseRefusesUnsafeOrUnreadablePacks() {
        // A zero in place of the O is still caught.
        assertEquals("name, author or description imitates a trust label", why(pack(name = "0fficial Ink")))
        // The universe value is screened as well, with the same reason.
        assertEquals("name, author or description imitates a trust label", why(pack(extra = ",\"universe\":\"verified\"")))
        // A bundled pack may use the same word that a third-party pack may not.
        assertTrue(ThemePack.parse(pack(name = "Official Ink"), bundled = true) is ThemePack.Result.Ok)
        // Dark grey text on the near-black background fails the contrast rule.
        assertEquals("text contrast too low", why(pack(layers = pal.replace("#F2F0EA", "#333333"))))
        assertEquals("security colours unreadable on this palette",
            why(pack(layers = pal.replace("}", ",\"light\":true}"))))
        // An 80 alpha prefix on bg makes it translucent.
        assertEquals("palette colours must be opaque", why(pack(layers = pal.replace("#111111\",\"surface", "#80111111\",\"surface"))))
        assertEquals("sounds must be off by default", why(pack(layers = "$pal,\"sounds\":{\"default\":\"on\"}")))
        // Four nav glyphs, one short of the five required.
        assertEquals("nav needs 5 glyphs", why(pack(layers = "\"icons\":{\"nav\":[\"a\",\"b\",\"c\",\"d\"]}")))
        // v2 refuses any field it does not know.
        assertEquals("unknown field in pack", why(pack(schema = "jin-theme-pack/2", extra = ",\"script\":\"x\"")))
        assertEquals("price out of range", why(pack(schema = "jin-theme-pack/2", extra = ",\"price\":{\"cents\":1000001}")))
        // "palette2" is not a layer name, so no layer is left.
        assertEquals("pack has no layers", why(pack(layers = "\"palette2\":{}")))
        // Nine nested arrays exceed the depth limit.
        assertEquals("nested too deeply", why("[[[[[[[[[1]]]]]]]]]"))
        assertEquals("wrong schema", why(pack(schema = "jin-theme-pack/3")))
    }

    @Test fun themeChoiceRoundTripsAndDefaultsOnGarbage() {
        val c = ThemeChoice("space", mapOf(ThemeLayer.COLORS to "plain"), explicit = true, ts = 42)
        // toJson then parse gives back an equal choice.
        assertEquals(c, ThemeChoice.parse(c.toJson()))
        assertEquals("plain", c.idFor(ThemeLayer.COLORS))
        // A layer with no override uses the base id.
        assertEquals("space", c.idFor(ThemeLayer.TYPE))
        assertEquals(ThemeChoice("jin"), ThemeChoice.parse("{not json"))
        assertEquals(ThemeChoice("jin"), ThemeChoice.parse(null))
        // A bad id falls back per field rather than poisoning the whole choice.
        assertEquals(ThemeChoice("jin", mapOf(ThemeLayer.ICONS to "ok-id")),
            ThemeChoice.parse("""{"base":"../x","layers":{"icons":"ok-id","type":"A B"}}"""))
    }

    /**
     * Every row has a 64-character hash, the colors layer and 100 bytes; more is spliced in raw.
     */
    private fun row(id: String, more: String) =
        """{"id":"$id","publisher":"jin-council","sha256":"${"a".repeat(64)}","name":"N $id","layers":["colors"],"bytes":100$more}"""

    @Test fun catalogParserKeepsWellFormedRowsOnly() {
        val rows = listOf(
            row("v1", ",\"priceCsp\":5"),
            row("v2", ",\"schema\":\"jin-theme-pack/2\",\"priceCents\":199"),
            row("v1", ",\"priceCsp\":0"),                                       // duplicate id
            row("v1-cents", ",\"priceCsp\":0,\"priceCents\":0"),                // v1 carries no cents
            row("v2-csp", ",\"schema\":\"jin-theme-pack/2\",\"priceCents\":0,\"priceCsp\":3"),
            row("no-price", ""),
            row("big", ",\"priceCsp\":0").replace("\"bytes\":100", "\"bytes\":16385"),
            row("Bad", ",\"priceCsp\":0"),
        )
        // Only v1 and v2 pass: the repeated v1 is dropped and the first kept, and the others carry
        // a price of the wrong kind, no price, bytes over the limit, or an uppercase id.
        val got = ThemeCatalogParser.parse("""{"schema":"jin-theme-catalog/1","packs":[${rows.joinToString(",")}]}""")
        assertEquals(listOf("v1", "v2"), got.map { it.id })
        assertEquals(5L, got[0].priceCsp)
        assertEquals(199L, got[1].priceCents)
        assertTrue(!got[1].free)
        // A catalog with another schema gives nothing, even for a good row.
        assertEquals(emptyList<MarketEntry>(), ThemeCatalogParser.parse("""{"schema":"other","packs":[${rows[0]}]}"""))
        assertEquals(emptyList<MarketEntry>(), ThemeCatalogParser.parse("garbage"))
    }

    @Test fun designPackStateJsonRoundTripsKnownAppsOnly() {
        // The unknown app "nope" is dropped, and the 70-character name is cut to 60.
        val json = DesignPackSync.stateToJson("hyper-mesh", mapOf("browser" to "B".repeat(70), "nope" to "x"), "Mesh", 7)
        val s = DesignPackSync.stateFromJson(json)!!
        assertEquals(DesignPackSync.State("hyper-mesh", "Mesh", mapOf("browser" to "B".repeat(60)), 7), s)
        // Exactly four keys are written.
        assertEquals(setOf("active", "edition", "names", "t"), JSONObject(json).keys().asSequence().toSet())
        assertNull(DesignPackSync.stateFromJson("""{"active":"Bad Id"}"""))
        // Input longer than 4000 characters is refused before parsing.
        assertNull(DesignPackSync.stateFromJson("x".repeat(4001)))
        assertNull(DesignPackSync.stateFromJson(null))
    }

    @Test fun sceneGeometryIsSeededAndStaysInTheBox() {
        // The same seed and arguments give the same points, stored as x,y pairs.
        val a = SceneGeometry.ridge(11, 200f, 100f, 0.9f, 0.4f, 3)
        assertArrayEquals(a, SceneGeometry.ridge(11, 200f, 100f, 0.9f, 0.4f, 3), 0f)
        // 57 points, so 114 floats.
        assertEquals(57 * 2, a.size)
        assertTrue(a.withIndex().all { (i, v) -> if (i % 2 == 0) v in 0f..200f else v in 0f..100f })
        // x left of the first point takes the first y, and x past the last point takes the last y.
        assertEquals(a[1], SceneGeometry.yAt(a, -5f), 0f)
        assertEquals(a.last(), SceneGeometry.yAt(a, 500f), 0f)
        val x = (a[2] + a[4]) / 2
        // Between two points y is interpolated linearly, so their x midpoint gives their y
        // midpoint.
        assertEquals((a[3] + a[5]) / 2, SceneGeometry.yAt(a, x), 1e-3f)
        val s = SceneGeometry.scatter(5, 4)
        assertEquals(4, s.size)
        // Each scatter value lies in [0, 1), and the same seed repeats them.
        assertTrue(s.flatMap { it.toList() }.all { it >= 0f && it < 1f })
        assertEquals(s.map { it.toList() }, SceneGeometry.scatter(5, 4).map { it.toList() })
        // A negative count gives an empty result.
        assertEquals(0, SceneGeometry.scatter(5, -1).size)
    }
}
