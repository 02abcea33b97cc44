/*
 * Builds the screen where the user picks the theme for every Jin app. It shows whole themes as
 * preview cards, per-layer overrides, a theme marketplace and bundled design packs. build lays the
 * sections out from one snapshot of the current choice. Each action saves or changes state and
 * then calls render so the screen is rebuilt. Slow work runs on plain threads and posts its result
 * back through ui, skipping the update once the activity is finishing.
 */
package holdings.brirorio.jincore

import android.graphics.drawable.GradientDrawable
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Picks the theme shared by every Jin app, lists the theme marketplace and
 * applies whole-app design packs.
 */
class ThemeChooserActivity : JinScreenActivity() {

    /**
     * Falls back to the browser entry when AppLinks has no app for this package name.
     */
    override val app: JinApp get() = AppLinks.byPackage(packageName) ?: JinApp.BROWSER
    override val appTitle = "Theme"
    override fun showFooter() = false
    override fun parseLink(data: String?): String? = null

    /** Where the whole-app theme listings come from. */
    var source: ThemeSource = LocalThemeCatalog

    /** What the user is entitled to; nothing until purchases open. */
    var entitlements: EntitlementSource = NoPurchasesYet

    /**
     * Null means the marketplace has not been loaded, which shows the intro card; an empty list
     * instead shows the "No packs are listed yet" card.
     */
    private var market: List<MarketEntry>? = null
    internal var openLayer: ThemeLayer? = null
    /**
     * Kept across renders so the intro card can switch its text between Browse, Loading… and the
     * unreachable message.
     */
    internal var marketState = "idle" // idle | loading | ready | failed

    /**
     * The listings and current choice are read once here and handed to every section, so the
     * cards, layer rows and market chips all reflect the same state.
     */
    override fun build(route: String, my: Int) {
        val all = source.listings()
        val current = effectiveChoice(ThemeClient.current(this))

        content.addView(tv(ThemeChooserModel.summary(current, ThemeNameById), 14f, th.muted, mono = true).apply {
            setPadding(0, dp(6), 0, dp(4))
        })

        // Whole-app themes, grouped under a header per group.
        for ((family, group) in ThemeChooserModel.grouped(all)) {
            content.addView(tv(family, 13f, spec.seal, bold = true).apply {
                setPadding(0, dp(14), 0, 0)
            })
            // A card is checked only when its id is the base and there are no layer overrides, so
            // a base with even one overridden layer leaves every whole-theme card unchecked.
            group.forEach { l ->
                themeCard(l, selected = l.id == current.base && current.layers.isEmpty(), current, all)
            }
        }

        content.addView(tv("Or change one layer", 13f, spec.seal, bold = true).apply {
            setPadding(0, dp(18), 0, 0)
        })
        card { c -> LayerRows(current, this, all).invoke(c) }

        if (current.layers.isNotEmpty()) {
            // Offered only when layer overrides exist.
            primary(button("Use one theme for everything", primary = false) {
                // Saving a choice with only the base drops every layer override at once.
                save(ThemeChoice(base = current.base))
            })
        }

        marketSection(current)

        designPackSection()

        content.addView(tv(
            "Applies to every Jin app. Capsa sign-in, restore, backup and send keep their own fixed look. Sounds are off in every theme.",
            12f, th.muted, mono = true,
        ).apply { setPadding(0, dp(12), 0, 0) })
    }

    // Only Jin Browser installs market packs.
    private val canInstall: Boolean get() = packageName == "holdings.brirorio.jinbrowser"

    /** Theme marketplace: browse, install and apply packs. */
    private fun marketSection(current: ThemeChoice) {
        content.addView(tv("Theme marketplace", 13f, spec.seal, bold = true).apply {
            setPadding(0, dp(18), 0, 0)
        })
        // Created fresh on each render and passed to the reload, install and listing conversions.
        val shown = CourtThemeSource()
        val entries = market
        // Before any load, one card with a Browse button is shown and the rest of the section is
        // skipped.
        if (entries == null) {
            card { c ->
                c.addView(tv(
                    if (marketState == "failed") "The marketplace can't be reached right now."
                    else "Free and paid packs from allowed publishers. Paid packs unlock when purchases open.",
                    14f, th.text,
                ))
                c.addView(gap(8))
                c.addView(button(if (marketState == "loading") "Loading…" else "Browse packs", false,
                    ReloadMarket(this, shown)))
            }
            return
        }
        if (entries.isEmpty()) {
            card { c -> c.addView(tv("No packs are listed yet.", 14f, th.text)) }
            return
        }
        // Layer chips resolve their choices against the local catalog listings, not the market
        // entries.
        val all = LocalThemeCatalog.listings()
        entries.forEach { e ->
            val inst = ThemeCatalog.pack(e.id) != null
            // A non-null reason hides both the install hint and the Get button, leaving only the
            // status line.
            val blocked = ThemeMarketGate.blockedReason(e, entitlements)
            // The price column uses priceLabel only when the entry is free or has a positive
            // price; a non-free entry priced at 0 shows "Paid".
            card { c ->
                row(
                    c,
                    e.name,
                    ThemeMarketModel.status(e, inst, entitlements) + " · " +
                        e.layers.joinToString(", ", transform = LowercaseLayerLabel),
                    if (e.free || e.priceCsp > 0) ThemeChooserModel.priceLabel(shown.toListing(e)) else "Paid",
                )
                if (e.blurb.isNotBlank()) c.addView(tv(e.blurb, 13f, th.muted))
                // This app cannot install; point to Jin Browser instead of offering a button.
                if (!inst && blocked == null && !canInstall) {
                    c.addView(tv(
                        "Get packs from the Theme screen in Jin Browser. They then show up here.",
                        12f, th.muted,
                    ).apply { setPadding(0, dp(8), 0, 0) })
                }
                // Only the browser package gets the Get button; other apps show the hint above
                // instead, so the two branches never both appear.
                if (!inst && blocked == null && canInstall) {
                    c.addView(button("Get") { InstallMarketEntry(this, shown, e, current).invoke() },
                        LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(8) })
                }
                if (inst) {
                    // An installed pack can be applied to each of its layers.
                    c.addView(tv("Apply to", 12f, th.muted).apply {
                        setPadding(0, dp(8), 0, dp(4))
                    })
                    val row = LinearLayout(this@ThemeChooserActivity).apply { orientation = LinearLayout.HORIZONTAL }
                    // A chip is marked when the current choice already uses this entry's id for
                    // that layer.
                    ThemeMarketModel.layerChoices(shown.toListing(e)).forEach { layer ->
                        row.addView(chip(layer.label, current.idFor(layer) == e.id,
                            AddMarketLayer(this, current, e, layer, all)),
                            LinearLayout.LayoutParams(-2, -2).also { it.setMargins(0, 0, dp(8), dp(8)) })
                    }
                    c.addView(row)
                }
            }
        }
    }

    /**
     * Design packs: whole-app identity swaps (launcher icons, names, colors).
     * Applying switches this app at once; every other Jin app follows on its next open.
     */
    private fun designPackSection() {
        content.addView(tv("Design packs", 13f, spec.seal, bold = true).apply {
            setPadding(0, dp(18), 0, 0)
        })
        content.addView(tv(
            "Whole-app themes: launcher icons, app names, and colors. Tap Apply and this app switches right away; every other Jin app switches the next time you open it. You can switch back to Jin Dynasty here any time — nothing is permanent.",
            12f, th.muted,
        ).apply { setPadding(0, dp(4), 0, dp(4)) })
        // Any exception while listing packs is treated as no packs, which shows the not-bundled
        // card.
        val packs = runCatching { DesignPacks.list(this) }.getOrDefault(emptyList())
        if (packs.isEmpty()) {
            card { c -> c.addView(tv("Design packs aren't bundled in this build yet.", 14f, th.text)) }
            return
        }
        val active = DesignPacks.activePack(this)
        packs.forEach { p ->
            val on = p.id == active
            card { c ->
                c.addView(PackPreviewCard.view(this@ThemeChooserActivity, p, on))
                c.addView(gap(8))
                c.addView(tv("${if (on) "✓ " else ""}${p.name}", 16f, th.accent, bold = true))
                if (p.blurb.isNotBlank()) {
                    c.addView(tv(p.blurb, 13f, th.text))
                }
                c.addView(tv("${p.edition} edition", 11f, th.muted)
                    .apply { setPadding(0, dp(4), 0, 0) })
                // The active pack gets no button, so it cannot be reapplied from here.
                if (!on) {
                    c.addView(gap(8))
                    c.addView(button(
                        if (p.id == "jin-dynasty") "Restore Jin Dynasty" else "Apply",
                        false,
                        ApplyDesignPack(this, p),
                    ))
                }
            }
        }
    }

    /**
     * The id "jin-dynasty" reverts instead of applying, and any exception becomes a Failed result
     * with a fixed message. Each result type maps to the text shown in note.
     */
    internal fun applyDesignPack(packId: String) {
        Thread {
            val result = runCatching { if (packId == "jin-dynasty") DesignPacks.revert(this) else DesignPacks.apply(this, packId) }
                .getOrElse { PackSwapManager.Result.Failed("Couldn't switch designs. Nothing was changed.") }
            val message = when (result) {
                is PackSwapManager.Result.Applied ->
                    "Now wearing ${DesignPacks.get(this, result.packId)?.name ?: result.packId}." +
                        " This app switched; your other Jin apps switch the next time you open them."
                is PackSwapManager.Result.Reverted -> "Back to Jin Dynasty."
                is PackSwapManager.Result.Partial -> result.message
                is PackSwapManager.Result.Failed -> result.message
            }
            // On the UI thread the current choice is read again from ThemeClient and applied
            // before re-rendering, so the screen reflects what the swap left behind.
            ui.post {
                if (isFinishing) return@post
                note = message
                applyChoice(ThemeClient.current(this))
                render()
            }
        }.start()
    }

    /**
     * The state is set to loading and rendered first so the button reads Loading… while the fetch
     * runs.
     */
    internal fun loadMarket(src: CourtThemeSource) {
        marketState = "loading"
        render()
        Thread {
            val entries = src.entries()
            ui.post {
                if (isFinishing) return@post
                // An empty result while still loading is taken as a failure, so an empty but
                // reachable market shows the unreachable message. If the state was changed
                // meanwhile, the empty list is stored as ready instead.
                if (entries.isEmpty() && marketState == "loading") marketState = "failed"
                else { marketState = "ready"; market = entries }
                render()
            }
        }.start()
    }

    /**
     * Fetches the pack, runs the gate check against entitlements and stores it only on Allow,
     * passing the gate's approval along. Every outcome ends as a note and a re-render, and the
     * market list itself is not reloaded.
     */
    internal fun install(src: CourtThemeSource, e: MarketEntry, current: ThemeChoice) {
        Thread {
            val pack = src.fetchPack(e)
            val message = if (pack == null) "Couldn't fetch that pack."
            else when (val d = ThemeMarketGate.check(e, pack, entitlements)) {
                is ThemeMarketGate.Decision.Allow -> {
                    val err = ThemeStore.addPack(this, pack, d.approval)
                    if (err == null) "Installed ${e.name}." else "Not installed: $err."
                }
                is ThemeMarketGate.Decision.Deny -> "Not installed: ${d.why}."
            }
            ui.post { if (!isFinishing) { note = message; render() } }
        }.start()
    }

    private fun themeCard(l: ThemeListing, selected: Boolean, current: ThemeChoice, all: List<ThemeListing>) {
        val t = ThemeCatalog.theme(l.id)
        // The card is drawn in the theme it represents, so the choice is previewed
        // by the choice.
        val card = FrameLayout(this).apply {
            clipToOutline = true
            // The outline comes from the rounded background, so clipping trims the scenery to the
            // same corner radius.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            background = GradientDrawable().apply {
                cornerRadius = dp(t.radiusDp).toFloat()
                setColor(t.bg)
                if (selected) setStroke(dp(2), t.accent)
            }
        }
        // The scenery and the body share the FrameLayout and overlap; the body's 104dp top padding
        // starts the text 8dp below the 96dp scenery.
        card.addView(SceneryView(this, ThemeCatalog.scene(l.id)), -1, dp(96))
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(104), dp(16), dp(12))
        }
        body.addView(lbl(t, "${if (selected) "✓ " else ""}${l.name}", 17f, t.accent, bold = true))
        body.addView(lbl(t, l.blurb, 13f, t.text, false))
        body.addView(lbl(t, "${ThemeChooserModel.priceLabel(l)} · ${l.layers.joinToString(", ", transform = LowercaseLayerLabel)}", 11f, t.muted, false))
        card.addView(body)
        // A tap applies the whole theme.
        card.isClickable = true
        card.contentDescription = l.name
        // The tap builds the choice from the snapshot taken in build, not from a fresh read.
        card.setOnClickListener { save(ThemeChooserModel.withWhole(current, l.id, all)) }
        content.addView(card, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(10) })
    }

    /**
     * Uses the previewed theme's fonts, not the screen's, so the card text matches the theme it
     * shows.
     */
    private fun lbl(t: JinTheme, s: String, size: Float, color: Int, bold: Boolean) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color)
        typeface = if (bold) t.titleFont else t.bodyFont
    }

    /**
     * Persists through ThemeClient, applies the choice at once and rebuilds the screen; every
     * selection path above ends here.
     */
    internal fun save(c: ThemeChoice) {
        ThemeClient.save(this, c)
        // Only the applied copy is marked explicit; the value passed to ThemeClient.save is
        // unchanged.
        applyChoice(c.copy(explicit = true))
        render()
    }
}
