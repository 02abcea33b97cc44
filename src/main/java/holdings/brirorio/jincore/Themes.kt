/*
 * Defines four fixed visual themes as JinTheme values, built once when Themes is first accessed,
 * and looks them up by id with JIN as the fallback. Each theme bundles hex-parsed colours,
 * typefaces, title size and caps, corner radius, layout, backdrop and entry choices, plus one
 * glyph per feature key; all four glyph maps use the same eleven keys. Reading and storing the
 * selected theme is handed to ThemeStore, so no selection state is held here. animatorsEnabled is
 * true below API 26 and otherwise follows the system animation setting.
 */
package holdings.brirorio.jincore

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build

/**
 * As an object, every theme below is created in its initializer, so a bad colour string or
 * typeface would fail on the first use of any Themes member.
 */
object Themes {
    /**
     * Color.parseColor accepts "#RRGGBB" (and "#AARRGGBB") and throws IllegalArgumentException
     * otherwise; every string here is six-digit "#RRGGBB", so alpha comes out fully opaque.
     */
    private fun parseHexColor(s: String): Int = Color.parseColor(s)
    /**
     * Default theme: byId falls back to it for a null or unknown id. Its onAccent repeats bg, so
     * text on the gold accent uses the background tone.
     */
    val JIN = JinTheme(
        id = "jin",
        name = "Jin Court · 晉",
        blurb = "Three Kingdoms court: lacquer and phoenix gold, seal glyphs, carved lattice, scrolls that unfurl.",
        source = "pwa/themes/jin (Jin Dynasty · 寶庫) + jin-phoenix-hall",
        bg = parseHexColor("#1A0C02"),
        surface = parseHexColor("#2B1608"),
        surfaceHi = parseHexColor("#3A2210"),
        accent = parseHexColor("#F4C542"),
        onAccent = parseHexColor("#1A0C02"),
        text = parseHexColor("#FFF1CC"),
        muted = parseHexColor("#B8A27A"),
        ok = parseHexColor("#5FD38D"),
        bad = parseHexColor("#E0533D"),
        titleFont = Typeface.create(Typeface.SERIF, Typeface.BOLD),
        bodyFont = Typeface.create(Typeface.SERIF, Typeface.NORMAL),
        titleSize = 28f,
        titleCaps = false,
        radiusDp = 18,
        navGlyphs = listOf("家", "寶", "社", "學", "更"),
        layout = HomeLayout.GRID2,
        backdrop = Backdrop.LATTICE,
        enter = Enter.UNFURL,
        glyphs = mapOf(
            "capsa" to "寶",
            "social" to "社",
            "school" to "學",
            "layers" to "層",
            "nodes" to "節",
            "court" to "朝",
            "themes" to "彩",
            "search" to "尋",
            "messenger" to "信",
            "agents" to "將",
            "shell" to "殿"
        )
    )

    /**
     * The only theme with navGlyphs = null, and every feature key maps to the same "→", so glyphs
     * do not tell features apart in this theme.
     */
    val PLAIN = JinTheme(
        id = "plain",
        name = "Minimal Dark",
        blurb = "Quiet and fast: true black, thin type, a single list, no ornament, gentle fades.",
        source = "pwa/themes/plain",
        bg = parseHexColor("#000000"),
        surface = parseHexColor("#111111"),
        surfaceHi = parseHexColor("#1E1E1E"),
        accent = parseHexColor("#FFFFFF"),
        onAccent = parseHexColor("#000000"),
        text = parseHexColor("#EDEDED"),
        muted = parseHexColor("#8A8A8A"),
        ok = parseHexColor("#7BD88F"),
        bad = parseHexColor("#FF6B6B"),
        titleFont = Typeface.create("sans-serif-light", Typeface.NORMAL),
        bodyFont = Typeface.create("sans-serif", Typeface.NORMAL),
        titleSize = 22f,
        titleCaps = true,
        radiusDp = 6,
        navGlyphs = null,
        layout = HomeLayout.LIST,
        backdrop = Backdrop.NONE,
        enter = Enter.FADE,
        glyphs = mapOf(
            "capsa" to "→",
            "social" to "→",
            "school" to "→",
            "layers" to "→",
            "nodes" to "→",
            "court" to "→",
            "themes" to "→",
            "search" to "→",
            "messenger" to "→",
            "agents" to "→",
            "shell" to "→"
        )
    )

    /**
     * Uses GRID3 where JIN and PORCELAIN use GRID2, and has the largest radiusDp of the four, 26,
     * against 6 for PLAIN.
     */
    val SPACE = JinTheme(
        id = "space",
        name = "Star Observatory",
        blurb = "Deep indigo sky with live twinkling stars, brass instruments, monospace readouts, orbit tiles that rise into view.",
        source = "theme-library: star-observatory-deck + jin-celestial-map",
        bg = parseHexColor("#060B1F"),
        surface = parseHexColor("#0F1838"),
        surfaceHi = parseHexColor("#1A2550"),
        accent = parseHexColor("#E8C27A"),
        onAccent = parseHexColor("#060B1F"),
        text = parseHexColor("#E6ECFF"),
        muted = parseHexColor("#8C9AC8"),
        ok = parseHexColor("#7CF2C8"),
        bad = parseHexColor("#FF7A90"),
        titleFont = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD),
        bodyFont = Typeface.create("sans-serif", Typeface.NORMAL),
        titleSize = 24f,
        titleCaps = true,
        radiusDp = 26,
        navGlyphs = listOf("☉", "◎", "✦", "★", "≡"),
        layout = HomeLayout.GRID3,
        backdrop = Backdrop.STARS,
        enter = Enter.RISE,
        glyphs = mapOf(
            "capsa" to "◎",
            "social" to "✦",
            "school" to "★",
            "layers" to "☰",
            "nodes" to "✺",
            "court" to "♛",
            "themes" to "☄",
            "search" to "⌕",
            "messenger" to "✉",
            "agents" to "☻",
            "shell" to "⌂"
        )
    )

    /**
     * The only one of the four that passes light = true; its bg is near-white and its text dark,
     * unlike the dark backgrounds of the other three.
     */
    val PORCELAIN = JinTheme(
        id = "porcelain",
        name = "Porcelain Garden",
        blurb = "Blue-and-white porcelain by day: light glaze, cobalt brushwork waves, soft rounded cards.",
        source = "theme-library: jin-porcelain-garden",
        bg = parseHexColor("#F4F7FB"),
        surface = parseHexColor("#FFFFFF"),
        surfaceHi = parseHexColor("#E3ECF7"),
        accent = parseHexColor("#1F4E9C"),
        onAccent = parseHexColor("#FFFFFF"),
        text = parseHexColor("#142A4D"),
        muted = parseHexColor("#5B6F8F"),
        ok = parseHexColor("#1F8A5B"),
        bad = parseHexColor("#C0392B"),
        titleFont = Typeface.create(Typeface.SERIF, Typeface.NORMAL),
        bodyFont = Typeface.create("sans-serif", Typeface.NORMAL),
        titleSize = 26f,
        titleCaps = false,
        radiusDp = 24,
        navGlyphs = listOf("⌂", "◈", "❀", "✎", "⋯"),
        layout = HomeLayout.GRID2,
        backdrop = Backdrop.WAVES,
        enter = Enter.RISE,
        glyphs = mapOf(
            "capsa" to "◈",
            "social" to "❀",
            "school" to "✎",
            "layers" to "≋",
            "nodes" to "◉",
            "court" to "♔",
            "themes" to "✿",
            "search" to "❍",
            "messenger" to "✉",
            "agents" to "☺",
            "shell" to "⌂"
        ),
        light = true
    )

    /**
     * byId scans this list in order, so if two themes ever shared an id the earlier one would win;
     * the four ids here are distinct.
     */
    val ALL = listOf(JIN, PLAIN, SPACE, PORCELAIN)

    /**
     * Returns the colors part of whatever ThemeStore.resolve yields for this context, rather than
     * a value from ALL directly.
     */
    fun current(ctx: Context): JinTheme = ThemeStore.resolve(ctx).colors
    /**
     * Passes the id to ThemeStore.setBase as given; nothing in this method checks it against ALL.
     */
    fun set(ctx: Context, id: String) = ThemeStore.setBase(ctx, id)
    /**
     * Exact, case-sensitive match on id. For example, byId("space") returns SPACE, while
     * byId("Space"), byId("neon") and byId(null) all return JIN.
     */
    fun byId(id: String?): JinTheme = ALL.firstOrNull { it.id == id } ?: JIN
}

/**
 * False when the system has animations switched off (checked on API 26+);
 * always true on older releases.
 */
fun animatorsEnabled(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()
