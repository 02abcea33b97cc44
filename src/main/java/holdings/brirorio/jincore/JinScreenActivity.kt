/*
 * Turns a route string into a screen: every render tears down the view tree, lays the scenery view
 * under a scrolling content column and asks the subclass's build to fill that column for the
 * current route. Navigation keeps a stack of earlier routes that open pushes onto, back pops from,
 * and home and new links clear. Each render takes a fresh token from a counter and passes it to
 * build and to background loads. Theme choices resolve into the th and spec fields that render
 * reads. Lock confirmation and account linking park a callback in a field, and the activity result
 * clears it before deciding whether to run it.
 */
package holdings.brirorio.jincore

import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts

import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread

/**
 * Base activity for Jin app screens: scenery behind a scrolling
 * content column.
 *
 * A screen implements [build] (paint a route) and, optionally,
 * [parseLink] (open straight onto a route from a link).
 */
abstract class JinScreenActivity : ComponentActivity() {

    /** Which Jin application this is. */
    protected abstract val app: JinApp
    /** The title shown at the top of every screen. */
    abstract val appTitle: String

    /** The active palette. */
    var th: JinTheme = Themes.JIN

    /** The active scene, painted by SceneryView from its data. */
    protected var spec: SceneSpec = Scenes.JIN

    protected open val isSecure: Boolean get() = true

    /** This app's default theme id. */
    protected open val defaultThemeId: String?
        get() = ThemeDefaults.forApp(app)

    /** Resolves [c] against this screen's default theme. */
    protected fun effectiveChoice(c: ThemeChoice): ThemeChoice =
        ThemeDefaults.effective(c, defaultThemeId, IsCatalogTheme)

    /**
     * Screens whose class name CapsaFixedLook covers ignore c and get its fixed resolution; the
     * rest resolve the effective choice through ThemeCatalog. It only assigns th and spec, so a
     * render must follow for the change to show.
     */
    protected fun applyChoice(c: ThemeChoice) {
        val r = if (CapsaFixedLook.covers(javaClass.name)) CapsaFixedLook.resolved()
        else ThemeCatalog.resolve(effectiveChoice(c))
        th = r.colors
        spec = r.scene
    }

    /**
     * Main-thread handler used to bring theme sync callbacks and background link work back onto
     * the UI thread before they touch views or launch activities.
     */
    val ui = Handler(Looper.getMainLooper())
    /** Maps a link's data to a route, or null when it names none. */
    protected open fun parseLink(data: String?): String? = AppLinks.parse(app, data)
    /** Screen-specific setup that must run before the first render. */
    protected open fun onReady() {}

    /**
     * Created in onCreate; paintBootError checks whether it is initialized because it can run
     * before that.
     */
    protected lateinit var root: FrameLayout
    /**
     * Bumped by every render, so a value handed out earlier no longer matches once the screen has
     * been repainted.
     */
    var token = 0
    /**
     * Replaced by every render, so views added to an older column are no longer on screen.
     */
    lateinit var content: LinearLayout
    var note: String? = null   // one quiet status line for this route
    /**
     * Routes to return to, most recent last; the current route is not on it.
     */
    protected val stack = ArrayDeque<String>()
    protected var route = "home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)
        // A theme failure is recorded and the JIN palette and scene defaults stay in place.
        try { applyChoice(ThemeClient.current(this)) } catch (t: Throwable) { CrashLog.record("jinscreen theme", t) }
        // A link overrides "home" only when parseLink returns a route; the stack starts empty, so
        // back from a linked route finishes the activity.
        route = parseLink(intent?.dataString) ?: route
        root = FrameLayout(this)
        setContentView(root)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back pops the previous route and drops the status note; with nothing to pop it
                // closes the activity.
                if (stack.isEmpty()) finish() else { route = stack.removeLast(); note = null; render() }
            }
        })

        try { UpdateWorker.schedule(this) } catch (t: Throwable) { CrashLog.record("schedule update", t) }
        // A throw in a subclass's setup is recorded and shown as a boot
        // error instead of a blank screen.
        var bootError: Throwable? = null
        // A throw from onReady skips the normal render entirely and paints the error panel
        // instead.
        try { onReady() } catch (t: Throwable) { bootError = t; CrashLog.record("jinscreen onReady", t) }
        if (bootError != null) paintBootError(bootError) else render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only a link that names a route clears the stack and switches to it; any other intent
        // just re-renders the current route.
        parseLink(intent.dataString)?.let { stack.clear(); route = it }
        render()
    }

    override fun onResume() {
        super.onResume()
        JinForeground.active = true
        Notices.clearOnOpen(this)
        // Theme sync is skipped for the browser package and for fixed-look screens.
        if (packageName != "holdings.brirorio.jinbrowser" && !CapsaFixedLook.covers(javaClass.name)) {
            ThemeClient.sync(this, ThemeClient.kv(this)) { c ->
                ui.post {
                    // Posting to ui means the apply and render always run on the main thread,
                    // whatever thread the callback arrives on; a failure is recorded and leaves
                    // the old look.
                    try { applyChoice(c); render() } catch (t: Throwable) { CrashLog.record("jinscreen theme sync", t) }
                }
            }
        }
    }

    override fun onPause() {
        // The foreground flag is cleared before super.onPause runs.
        JinForeground.active = false
        super.onPause()
    }

    /**
     * Pushes the current route so back returns to it, then clears the note for the new route.
     */
    protected fun open(r: String) { stack.addLast(route); route = r; note = null; render() }
    protected fun home() { stack.clear(); route = "home"; note = null; render() }

    /**
     * Converts dp to pixels and truncates. For example, 52 at density 2.625 gives 136.5, which
     * becomes 136.
     */
    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    fun tv(
        s: String, size: Float, color: Int = th.text, bold: Boolean = false, center: Boolean = false, mono: Boolean = false,
    ): TextView = TextView(this).apply {
        text = s; textSize = size; setTextColor(color)
        // mono takes precedence over bold; otherwise the theme's title or body font is used.
        typeface = if (mono) Typeface.MONOSPACE else if (bold) th.titleFont else th.bodyFont
        if (center) gravity = Gravity.CENTER
    }

    fun button(label: String, primary: Boolean = true, on: () -> Unit): TextView =
        TextView(this).apply {
            text = label; textSize = 16f; setTextColor(
                if (primary) th.onAccent else th.text)
            typeface = Typeface.create(th.titleFont, Typeface.BOLD); gravity = Gravity.CENTER
            minHeight = dp(52); setPadding(dp(14), 0, dp(14), 0)
            background = GradientDrawable().apply {
                cornerRadius = dp(th.radiusDp).toFloat()
                setColor(if (primary) th.accent else th.surfaceHi)
            }
            contentDescription = label
            isClickable = true; isFocusable = true
            setOnClickListener { on() }
        }

    fun chip(label: String, selected: Boolean, on: () -> Unit): TextView = tv(
        label, 14f, if (selected) th.onAccent else th.text, bold = true, center = true,
    ).apply {
        setPadding(dp(12), dp(9), dp(12), dp(9)); contentDescription = label
        isClickable = true; background = GradientDrawable().apply { cornerRadius = dp(18).toFloat()
            setColor(if (selected) th.accent else th.surfaceHi) }
        setOnClickListener { on() }
    }

    fun card(parent: LinearLayout = content, build: (LinearLayout) -> Unit): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply {
                cornerRadius = dp(th.radiusDp).toFloat()
                // Keeps the surface colour's RGB and forces its alpha byte to 0xE6, so cards are
                // mostly opaque over the scenery.
                setColor((th.surface and 0x00FFFFFF) or (0xE6 shl 24))
            }
            // The caller's builder fills the card before it is attached to parent at full width,
            // wrap height and a 10 dp top margin.
            build(this)
        }.also { parent.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }) }

    fun gap(h: Int): View = View(this).apply { minimumHeight = dp(h) }

    fun row(p: LinearLayout, title: String, sub: String?, right: String? = null, tap: (() -> Unit)? = null) {
        val r = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(10), 0, dp(10)); if (tap != null) { isClickable = true; setOnClickListener { tap() } } }
        // right is appended to the title after three spaces in the same bold line, not placed in a
        // separate view.
        r.addView(tv(title + (if (right == null) "" else "   " + right), 16f, bold = true))
        // The subtitle is left out when it is null, blank or the literal text "null".
        sub?.takeIf { it.isNotBlank() && it != "null" }?.let { r.addView(tv(it, 13f, th.muted)) }
        p.addView(r)
    }

    protected fun primary(b: View) { content.addView(b, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) }) }

    /**
     * The progress bar goes into the current content column and ScreenLoadTask gets it along with
     * this render's token, so a later render replaces the column the bar lives in.
     */
    protected fun <T> load(my: Int, get: () -> T, show: (T) -> Unit) {
        val bar = ProgressBar(this).apply { setPadding(0, dp(24), 0, dp(24)) }
        content.addView(bar)
        thread(block = ScreenLoadTask(get, this, my, bar, show))
    }

    protected open fun bottomBar(): View? = null
    /** A screen can hide the footer on its home route. */
    protected open fun showFooter(): Boolean = true
    protected abstract fun build(route: String, my: Int)

    fun render() {
        // Any failure while building the screen is recorded and the whole screen is replaced by
        // the error panel.
        try { renderInner() } catch (t: Throwable) {
            CrashLog.record("$appTitle render", t); paintBootError(t)
        }
    }

    private fun paintBootError(t: Throwable) {
        try {
            // Returns without painting if root was never created.
            if (!this::root.isInitialized) return
            root.removeAllViews()
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(24), dp(56), dp(24), dp(28))
            }
            col.addView(tv("This screen hit a problem starting", 18f, spec.seal, bold = true))
            col.addView(tv("Nothing was changed. Go back and open it again.", 14f, th.muted).apply { setPadding(0, dp(10), 0, dp(18)) })
            col.addView(button("Go back", false) { finish() })
            // Only the exception's simple class name is shown, not its message.
            col.addView(tv(t.javaClass.simpleName, 11f, th.muted, center = true).apply { setPadding(0, dp(14), 0, 0) })
            root.addView(ScrollView(this).apply { addView(col) }, FrameLayout.LayoutParams(-1, -1))
        } catch (_: Throwable) { /* last resort: leave whatever painted */ }
    }

    private fun renderInner() {
        // The token is taken before the old views are cleared, and build receives it as my.
        val my = ++token
        root.removeAllViews()
        // Scenery is added first so the scroll view added later draws on top of it.
        root.addView(SceneryView(this, spec), FrameLayout.LayoutParams(-1, -1))
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(48), dp(20), dp(28)) }

        content.addView(tv(appTitle, 24f, spec.seal, bold = true, center = true).apply { setShadowLayer(8f, 0f, 2f, 0x66000000) })
        note?.let { content.addView(tv(it, 13f, StatusNote.color(it, th.light), center = false).apply { setPadding(0, dp(8), 0, 0) }) }

        build(route, my)

        // Non-home routes end with a Home button; the home route shows the footer only if
        // showFooter allows it.
        if (route != "home") {
            content.addView(button("Home", false) { home() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        } else if (showFooter()) {
            val foot = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(0, dp(20), 0, 0) }
            // Screens with a fixed look offer no theme switch.
            if (!CapsaFixedLook.covers(javaClass.name))
                foot.addView(tv("Theme", 13f, spec.seal).apply { setPadding(dp(14), dp(8), dp(14), dp(8)); setOnClickListener { startActivity(Intent(this@JinScreenActivity, ThemeChooserActivity::class.java)) } })
            foot.addView(tv("Jin Browser", 13f, spec.seal).apply { setPadding(dp(14), dp(8), dp(14), dp(8)); setOnClickListener { AppLinks.openOrGetIt(this@JinScreenActivity, JinApp.BROWSER) } })
            content.addView(foot)
        }

        // A failing bottom bar is recorded and dropped rather than failing the whole render.
        val bar = try { bottomBar() } catch (t: Throwable) { CrashLog.record("$appTitle bottom bar", t); null }
        root.addView(ScrollView(this).apply {
            addView(content)
            // When a bar exists, 76 dp of bottom padding lets the last content scroll clear of it,
            // and clipToPadding false keeps content drawn through that padding.
            if (bar != null) { clipToPadding = false; setPadding(0, 0, 0, dp(76)) }
        }, FrameLayout.LayoutParams(-1, -1))
        // The bar is added after the scroll view, so it sits on top, pinned to the bottom.
        if (bar != null) root.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    internal val confirmLock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val after = afterAuth; afterAuth = null
        // The pending callback is cleared before it is checked, so it runs at most once; a
        // cancelled result or no callback shows "Not confirmed."
        if (r.resultCode == RESULT_OK && after != null) after() else { note = "Not confirmed."; render() }
    }
    internal var afterAuth: (() -> Unit)? = null

    /**
     * Requires a secure device lock, then hands [work] and [prompt] to a
     * background thread.
     */
    protected fun withKey(prompt: String, work: () -> Unit) {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // Without a secure lock the work never runs; the screen only re-renders with a note.
        if (!km.isDeviceSecure) {
            note = "Set a screen lock (PIN, pattern or fingerprint) first. It protects your account."
            render(); return
        }
        thread(block = ScreenKeyGatedWork(work, this, km, prompt))
    }

    /** Runs after a successful account link. */
    private var afterLink: (() -> Unit)? = null
    /**
     * A non-empty note extra from the result wins; otherwise the note says whether the link
     * worked.
     */
    private val linkResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val linked = r.resultCode == RESULT_OK && r.data?.getBooleanExtra("linked", false) == true
        note = r.data?.getStringExtra("note")?.takeIf { it.isNotEmpty() }
            ?: if (linked) "Linked." else "Not linked."
        val then = afterLink; afterLink = null
        // then runs only on a successful link and does its own rendering; every other outcome
        // re-renders here.
        if (linked && then != null) then() else render()
    }

    protected fun linkAccount(prompt: String, then: () -> Unit) {
        afterLink = then
        withKey(prompt) {
            val i = JinAccount.linkIntent()
            // The launch is posted to the main thread because this block runs on withKey's
            // background thread; a launch that throws shows the install hint.
            ui.post {
                try { linkResult.launch(i) }
                catch (e: Exception) { note = "Install Jin Browser and sign in there first. It approves the link."; render() }
            }
        }
    }
}
