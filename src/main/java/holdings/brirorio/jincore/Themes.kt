package holdings.brirorio.jincore

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface

object Themes {
    private fun parseHexColor(s: String): Int = Color.parseColor(s)
    val JIN = JinTheme(
        id = "jin",
        name = "Jin Court · 晉",
        tagline = "Three Kingdoms court: lacquer and phoenix gold, seal glyphs, carved lattice, scrolls that unfurl.",
        provenance = "pwa/themes/jin (Jin Dynasty · 寶庫) + jin-phoenix-hall",
        background = parseHexColor("#1A0C02"),
        surface = parseHexColor("#2B1608"),
        surfaceVariant = parseHexColor("#3A2210"),
        accent = parseHexColor("#F4C542"),
        onAccent = parseHexColor("#1A0C02"),
        text = parseHexColor("#FFF1CC"),
        textMuted = parseHexColor("#B8A27A"),
        success = parseHexColor("#5FD38D"),
        danger = parseHexColor("#E0533D"),
        titleTypeface = Typeface.create(Typeface.SERIF, Typeface.BOLD),
        bodyTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL),
        titleSp = 28f,
        uppercaseTitles = false,
        cornerDp = 18,
        accentGlyphs = listOf("家", "寶", "社", "學", "更"),
        layout = HomeLayout.GRID2,
        backdrop = Backdrop.LATTICE,
        enter = Enter.UNFURL,
        tileGlyph = mapOf(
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

    val PLAIN = JinTheme(
        id = "plain",
        name = "Minimal Dark",
        tagline = "Quiet and fast: true black, thin type, a single list, no ornament, gentle fades.",
        provenance = "pwa/themes/plain",
        background = parseHexColor("#000000"),
        surface = parseHexColor("#111111"),
        surfaceVariant = parseHexColor("#1E1E1E"),
        accent = parseHexColor("#FFFFFF"),
        onAccent = parseHexColor("#000000"),
        text = parseHexColor("#EDEDED"),
        textMuted = parseHexColor("#8A8A8A"),
        success = parseHexColor("#7BD88F"),
        danger = parseHexColor("#FF6B6B"),
        titleTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL),
        bodyTypeface = Typeface.create("sans-serif", Typeface.NORMAL),
        titleSp = 22f,
        uppercaseTitles = true,
        cornerDp = 6,
        accentGlyphs = null,
        layout = HomeLayout.LIST,
        backdrop = Backdrop.NONE,
        enter = Enter.FADE,
        tileGlyph = mapOf(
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

    val SPACE = JinTheme(
        id = "space",
        name = "Star Observatory",
        tagline = "Deep indigo sky with live twinkling stars, brass instruments, monospace readouts, orbit tiles that rise into view.",
        provenance = "theme-library: star-observatory-deck + jin-celestial-map",
        background = parseHexColor("#060B1F"),
        surface = parseHexColor("#0F1838"),
        surfaceVariant = parseHexColor("#1A2550"),
        accent = parseHexColor("#E8C27A"),
        onAccent = parseHexColor("#060B1F"),
        text = parseHexColor("#E6ECFF"),
        textMuted = parseHexColor("#8C9AC8"),
        success = parseHexColor("#7CF2C8"),
        danger = parseHexColor("#FF7A90"),
        titleTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD),
        bodyTypeface = Typeface.create("sans-serif", Typeface.NORMAL),
        titleSp = 24f,
        uppercaseTitles = true,
        cornerDp = 26,
        accentGlyphs = listOf("☉", "◎", "✦", "★", "≡"),
        layout = HomeLayout.GRID3,
        backdrop = Backdrop.STARS,
        enter = Enter.RISE,
        tileGlyph = mapOf(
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

    val PORCELAIN = JinTheme(
        id = "porcelain",
        name = "Porcelain Garden",
        tagline = "Blue-and-white porcelain by day: light glaze, cobalt brushwork waves, soft rounded cards.",
        provenance = "theme-library: jin-porcelain-garden",
        background = parseHexColor("#F4F7FB"),
        surface = parseHexColor("#FFFFFF"),
        surfaceVariant = parseHexColor("#E3ECF7"),
        accent = parseHexColor("#1F4E9C"),
        onAccent = parseHexColor("#FFFFFF"),
        text = parseHexColor("#142A4D"),
        textMuted = parseHexColor("#5B6F8F"),
        success = parseHexColor("#1F8A5B"),
        danger = parseHexColor("#C0392B"),
        titleTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL),
        bodyTypeface = Typeface.create("sans-serif", Typeface.NORMAL),
        titleSp = 26f,
        uppercaseTitles = false,
        cornerDp = 24,
        accentGlyphs = listOf("⌂", "◈", "❀", "✎", "⋯"),
        layout = HomeLayout.GRID2,
        backdrop = Backdrop.WAVES,
        enter = Enter.RISE,
        tileGlyph = mapOf(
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

    val ALL = listOf(JIN, PLAIN, SPACE, PORCELAIN)

    fun current(ctx: Context): JinTheme = ThemeStore.resolve(ctx).colors
    fun set(ctx: Context, id: String) = ThemeStore.setBase(ctx, id)
    fun byId(id: String?): JinTheme = ALL.firstOrNull { it.id == id } ?: JIN
}
