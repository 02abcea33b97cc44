package holdings.brirorio.jincore

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

/**
 * The canonical deep-link convention for Jin apps. Cross-app hand-offs build
 * their URI through [uri] instead of concatenating strings, and every launch
 * goes only to a package that is installed Jin-signed.
 */
object AppLinks {

    /** Release signing-cert SHA-256 that marks an install as Jin-signed. */
    const val JIN_CERT_SHA256 = ""

    /** Apps that [open] launches by package, without a deep link. */
    val NO_DEEP_LINK = setOf(JinApp.SHELL, JinApp.AGENTS)

    /** Grammar for a route's second segment; also gates package names in [pkgState]. */
    private val SEG = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,99}$")

    /** Lookup by release id. */
    fun byReleaseId(id: String?): JinApp? = JinApp.entries.find { it.releaseId == id }

    /** Lookup by package name. */
    fun byPackage(pkg: String?): JinApp? = JinApp.entries.find { it.pkg == pkg }

    /** Route used when none is given. */
    fun defaultRoute(app: JinApp): String = when (app) {
        JinApp.BROWSER -> ""; else -> "home"
    }

    /** The builder. [route] null → [defaultRoute]. Returns "{scheme}://{route}" when
     *  the route passes [clean], else null. */
    fun uri(app: JinApp, route: String?): String? {
        val r = route ?: defaultRoute(app)
        val c = clean(app, r) ?: return null
        return "${app.scheme}://$c"
    }

    /** The vetter: trim → must split to 1..2 segments, the first in [app.routes].
     *  A second segment must match SEG and is only allowed after "subject" or
     *  "lesson". Returns the trimmed route, else null. */
    fun clean(app: JinApp, route: String?): String? {
        val r = route?.trim()?.trim('/') ?: return null
        val segs = r.split('/')
        if (segs.size !in 1..2) return null
        if (segs[0] !in app.routes) return null
        if (segs.size == 2 && (!SEG.matches(segs[1]) || segs[0] !in setOf("subject", "lesson"))) return null
        return r
    }

    /** The vetted route of one of [app]'s own scheme://route uris (query and
     *  fragment dropped), or null. */
    fun parse(app: JinApp, data: String?): String? {
        val pfx = "${app.scheme}://"
        if (data == null || !data.startsWith(pfx)) return null
        return clean(app, data.removePrefix(pfx).substringBefore('?').substringBefore('#'))
    }

    // ---- Jin-signature trust -----------------------------------------------
    // Signer certs of an installed package; empty when it can't be read.
    private fun installedSigners(ctx: Context, pkg: String): Set<String> = try {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        Updater.signerSha256(ctx.packageManager.getPackageInfo(pkg, flags))
    } catch (_: Exception) { emptySet() }

    /** true iff [app]'s installed package is signed by JIN_CERT_SHA256. */
    fun isJinSigned(ctx: Context, app: JinApp): Boolean =
        JIN_CERT_SHA256 in installedSigners(ctx, app.pkg)

    /** true iff [app]'s package is installed at all (sig-unchecked) — lets the caller
     *  tell "not installed" from "installed but not Jin-signed". */
    fun isPresent(ctx: Context, app: JinApp): Boolean =
        try { ctx.packageManager.getPackageInfo(app.pkg, 0); true } catch (_: Exception) { false }

    /** [app]'s installed versionCode — but only when its package is Jin-signed,
     *  else -1. -1 also means not installed. */
    fun installedVersion(ctx: Context, app: JinApp): Int {
        if (!isJinSigned(ctx, app)) return -1
        return try {
            val pi = ctx.packageManager.getPackageInfo(app.pkg, 0)
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
        } catch (_: Exception) { -1 }
    }

    /** Launch ONLY a Jin-signed app by package. Does NOT deep-link — the target
     *  opens on its own default screen. A non-Jin-signed package is never
     *  launched (false). */
    fun openPackage(ctx: Context, pkg: String): Boolean {
        if (!pkgState(ctx, pkg).jinSigned) return false
        return try {
            val launch = ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return false
            ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Exception) { false }
    }

    /**
     * Package state keyed on a package name instead of a JinApp — same Jin-signature
     * check as open(). Anything that can't be read is treated as absent.
     */
    data class PkgState(val present: Boolean, val jinSigned: Boolean, val versionName: String) {
        companion object { val ABSENT = PkgState(false, false, "") }
    }

    fun pkgState(ctx: Context, pkg: String): PkgState {
        // Strings that don't match SEG are treated as absent before any package-info call.
        if (!SEG.matches(pkg)) return PkgState.ABSENT
        return try {
            val pi = ctx.packageManager.getPackageInfo(pkg, 0)
            PkgState(present = true, jinSigned = JIN_CERT_SHA256 in installedSigners(ctx, pkg), versionName = pi.versionName ?: "")
        } catch (_: Exception) { PkgState.ABSENT }
    }

    /**
     * Open [app] at [route]; if that fails, open the Jin Browser instead
     * (unless [app] is the browser itself).
     */
    fun openOrGetIt(ctx: Context, app: JinApp, route: String? = null): Boolean =
        open(ctx, app, route) ||
            (app != JinApp.BROWSER && open(ctx, JinApp.BROWSER, ""))

    /**
     * Deep-launch [app] at [route] — ONLY when the package is Jin-signed. Apps in
     * [NO_DEEP_LINK], or a deep link that fails to start, fall through to a plain
     * package launch. Returns false when nothing could launch.
     */
    fun open(ctx: Context, app: JinApp, route: String? = null): Boolean {
        val uri = uri(app, route) ?: return false                 // junk route
        if (!isJinSigned(ctx, app)) return false                  // not a sig-verified Jin app
        val pm = ctx.packageManager
        when {
            app in NO_DEEP_LINK -> {                              // plain package open
                try {
                    val launch = pm.getLaunchIntentForPackage(app.pkg) ?: return false
                    ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true
                } catch (_: Exception) { return false }
            }
            else -> {
                // Try the deep link first; if it can't be started, open the app's launcher.
                try {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                            .setPackage(app.pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true
                } catch (_: Exception) { /* no deep-link handler → open the app itself */ }
                return try {
                    val launch = pm.getLaunchIntentForPackage(app.pkg) ?: return false
                    ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
                } catch (_: Exception) { false }
            }
        }
    }

}
