/*
 * Checks the theme catalog, the stored choice and design packs against the Robolectric
 * application. The catalog lists built-ins first, then bundled packs, and admits an installed pack
 * only if its id is not already taken. resolve builds one theme by taking each overridden layer
 * from its own source. ThemeStore keeps the choice and admitted packs in ThemeClient's key-value
 * store. Design packs go through JinDesignPackBridge and PackSwapManager, which also switch
 * launcher aliases and set the theme base.
 */
package holdings.brirorio.jincore

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The theme registry, the stored choice and packs, and design packs, in the Robolectric host. */
class ThemeCatalogTest : HostTest() {

    /**
     * A getter, so each use fetches RuntimeEnvironment's current application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a v1 pack; top is spliced in raw before layers and defaults to a zero csp price, and
     * callers replace it to set another price.
     */
    private fun pack(id: String, layers: String, top: String = "\"price\":{\"csp\":0}") =
        """{"schema":"jin-theme-pack/1","id":"$id","name":"Pack $id","author":"jin-council",$top,"layers":{$layers}}"""

    /**
     * A type-only layer of mono fonts and radius 4, for packs that should override just one layer.
     */
    private val typeOnly = "\"type\":{\"title\":\"mono\",\"body\":\"mono\",\"radius\":4}"

    @Test fun catalogHoldsBuiltInsThenBundledPacksAndRefusesShadowing() {
        val ids = ThemeCatalog.all().map { it.id }
        // Built-ins come first, in this fixed order, before any bundled pack.
        assertEquals(listOf("jin", "plain", "space", "porcelain"), ids.take(4))
        assertTrue(ids.containsAll(listOf("three-kingdoms", "dashedge", "tidewater", "timberline", "high-contrast")))
        // An unknown id falls back to Themes.JIN instead of null.
        assertEquals(Themes.JIN, ThemeCatalog.theme("no-such-theme"))
        // pack returns null for a built-in id.
        assertNull(ThemeCatalog.pack("space"))
        assertEquals("DashEdge · Night Drive", ThemeCatalog.theme("dashedge").name)
        // The non-explicit choice of jin gives way to the default "dashedge", because the
        // predicate finds that id in the catalog.
        assertEquals("dashedge", ThemeDefaults.effective(ThemeChoice("jin"), "dashedge") { ThemeCatalog.all().any { t -> t.id == it } }.base)

        // A refusal returns a reason string; null means the pack was admitted, as the next test
        // relies on.
        assertEquals("id belongs to a built-in theme", ThemeCatalog.installPack(pack("space", typeOnly)))
        assertEquals("id belongs to a bundled theme", ThemeCatalog.installPack(pack("dashedge", typeOnly)))
        assertEquals("not json", ThemeCatalog.installPack("{"))
        // The refused install left the bundled theme as it was.
        assertEquals("DashEdge · Night Drive", ThemeCatalog.theme("dashedge").name)
    }

    @Test fun resolveTakesEachOverriddenLayerFromItsOwnTheme() {
        assertNull(ThemeCatalog.installPack(pack("mono-type", typeOnly)))
        // Base space, with three layers each taken from a different source.
        val r = ThemeCatalog.resolve(ThemeChoice("space", mapOf(
            ThemeLayer.COLORS to "plain", ThemeLayer.SCENERY to "porcelain", ThemeLayer.TYPE to "mono-type")))
        assertEquals(Themes.PLAIN.bg, r.colors.bg)
        assertEquals(Themes.PLAIN.text, r.colors.text)
        // navGlyphs stays the base's even though COLORS comes from plain.
        assertEquals(Themes.SPACE.navGlyphs, r.colors.navGlyphs)
        assertEquals(Scenes.PORCELAIN, r.scene)
        // Only titleFont is checked against mono-type, while radiusDp is checked to stay space's.
        assertEquals(ThemeCatalog.theme("mono-type").titleFont, r.colors.titleFont)
        assertEquals(Themes.SPACE.radiusDp, r.colors.radiusDp)
        // A pack without the layer, or an unknown id, leaves that layer to the base.
        val f = ThemeCatalog.resolve(ThemeChoice("space", mapOf(ThemeLayer.COLORS to "mono-type", ThemeLayer.ICONS to "gone")))
        assertEquals(Themes.SPACE.bg, f.colors.bg)
        assertEquals(Themes.SPACE.navGlyphs, f.colors.navGlyphs)
        assertEquals(Scenes.SPACE, f.scene)
    }

    @Test fun keepHighestPerIdKeepsOneTextPerIdInOrder() {
        val a1 = """{"id":"a","version":1}"""; val a2 = """{"id":"a","version":2}"""
        val b = """{"id":"b"}"""; val b1 = """{"id":"b","version":1,"x":1}"""
        // Each id keeps the place of its first entry, a2 replaces a1 as the higher version, "not
        // json" is dropped, and b1 does not replace b even though it carries version 1.
        assertEquals(listOf(a2, b), ThemeCatalog.keepHighestPerId(listOf(a1, b, "not json", a2, b1)))
    }

    @Test fun storeStampsTheChoiceAndKeepsAdmittedPacks() {
        // setBase stamps the choice as explicit with a positive timestamp, and Themes.current
        // reads it back.
        ThemeStore.setBase(ctx, "space")
        val c = ThemeStore.choice(ctx)
        assertEquals("space", c.base)
        assertTrue(c.explicit && c.ts > 0)
        assertEquals(Themes.SPACE.bg, Themes.current(ctx).bg)

        assertNull(ThemeStore.addPack(ctx, pack("kept-one", typeOnly)))
        assertNotNull(ThemeCatalog.pack("kept-one"))
        // Admitted packs are kept under "theme.packs" as a JSON array of their exact texts.
        val kept = JSONArray(ThemeClient.kv(ctx).get("theme.packs"))
        assertEquals(1, kept.length())
        assertEquals(pack("kept-one", typeOnly), kept.getString(0))
    }

    @Test fun storeRefusesPricedPacksWithoutAMatchingApproval() {
        val priced = pack("priced-one", typeOnly, "\"price\":{\"csp\":50}")
        // An approval must name the pack id, cover its csp price and carry the SHA-256 hex of the
        // pack text.
        val sha = Signed.sha256Hex(priced)
        assertEquals("purchase does not cover this pack", ThemeStore.addPack(ctx, priced))
        // 49 is one short of the price of 50, and the next case has the right amount but a hash of
        // zeros.
        assertEquals("purchase does not cover this pack", ThemeStore.addPack(ctx, priced, PaidApproval("priced-one", 49, sha)))
        assertEquals("purchase does not cover this pack", ThemeStore.addPack(ctx, priced, PaidApproval("priced-one", 50, "0".repeat(64))))
        // None of the refused attempts installed the pack.
        assertNull(ThemeCatalog.pack("priced-one"))
        assertNull(ThemeStore.addPack(ctx, priced, PaidApproval("priced-one", 50, sha)))
        val cents = """{"schema":"jin-theme-pack/2","id":"cents-one","name":"Cents","price":{"cents":5},"layers":{$typeOnly}}"""
        // A v2 pack priced in cents is refused outright, with no approval path.
        assertEquals(ThemePack.PRICED_REFUSED, ThemeStore.addPack(ctx, cents))
        // The generated name "Pack verified-x" contains a trust label, so even a free pack is
        // refused.
        assertEquals("name, author or description imitates a trust label", ThemeStore.addPack(ctx, pack("verified-x", typeOnly)))
    }

    @Test fun designPackAppliesAndReverts() {
        assertEquals(listOf("jin-dynasty", "hyper-mesh"), DesignPacks.list(ctx).map { it.id })
        val bridge = JinDesignPackBridge(ctx)
        // The bridge answers "ok:" plus the id, or "error:" plus a user-facing message.
        assertEquals("ok:hyper-mesh", bridge.apply("hyper-mesh"))
        assertEquals("hyper-mesh", bridge.activePack())
        assertEquals("Mesh", bridge.edition())
        assertEquals("Mesh Vault", PackSwapManager.currentNames(ctx)["capsa"])
        // hyper-mesh gives 19 renamed app names, one of them "capsa".
        assertEquals(19, PackSwapManager.currentNames(ctx).size)
        // Applying a design pack also sets the theme base to the pack's id.
        assertEquals("hyper-mesh", ThemeClient.current(ctx).base)

        // revert returns to jin-dynasty, both as the active pack and as the theme base.
        assertEquals("ok:jin-dynasty", bridge.revert())
        assertEquals("jin-dynasty", DesignPacks.activePack(ctx))
        assertEquals("jin-dynasty", ThemeClient.current(ctx).base)
        assertEquals(Themes.JIN.bg, ThemeCatalog.resolve(ThemeClient.current(ctx)).colors.bg)

        assertEquals("error:That design isn't in this app. Open Jin Design to get it.", bridge.apply("nope"))
        // A copy of hyper-mesh with its names cleared is refused, and the active pack does not
        // change.
        val forged = DesignPacks.get(ctx, "hyper-mesh")!!.copy(names = emptyMap())
        assertTrue(DesignPacks.applyInfo(ctx, forged) is PackSwapManager.Result.Failed)
        assertEquals("jin-dynasty", DesignPacks.activePack(ctx))

        // A theme step that throws puts the launcher aliases back, or says it could not.
        val alias = { p: String -> ComponentName(ctx.packageName, PackSwapManager.aliasClass(ctx.packageName, p)) }
        // Launcher alias activities are registered only for jin-dynasty and x-pack, so those are
        // the only aliases that can be switched.
        for (p in listOf("jin-dynasty", "x-pack")) shadowOf(ctx.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { packageName = ctx.packageName; name = alias(p).className })
        val clean = PackSwapManager.Result.Failed("Couldn't switch designs in this app — nothing was changed.")
        // The theme step throws, and the aliases are put back, which gives the "nothing was
        // changed" failure.
        assertEquals(clean, PackSwapManager.apply(ctx, "x-pack", emptyMap(), "X") { error("theme") })
        // x-pack's alias ends disabled and jin-dynasty's enabled, as before the attempt.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx.packageManager.getComponentEnabledSetting(alias("x-pack")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.packageManager.getComponentEnabledSetting(alias("jin-dynasty")))
        // The recorded pack now has no registered alias, so putting the aliases back cannot
        // complete and the other failure message comes back.
        PackSwapManager.noteApplied(ctx, "hyper-mesh", emptyMap(), "Mesh")   // a pack with no alias here
        assertEquals(PackSwapManager.Result.Failed("Couldn't switch designs cleanly in this app. Reopen the app and it will settle itself."),
            PackSwapManager.apply(ctx, "x-pack", emptyMap(), "X") { error("theme") })
    }
}
