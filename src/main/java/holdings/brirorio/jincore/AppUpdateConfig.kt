package holdings.brirorio.jincore

import android.content.Context
import android.os.Build

/**
 * Update source for an app: its identity plus the manifest/APK paths, read from the
 * app's meta-data. Missing or unsafe paths fall back to the Browser release paths.
 */
data class AppUpdateConfig(
    val packageName: String,
    val label: String,
    val iconRes: Int,
    val versionCode: Int,
    val versionName: String,
    val manifestPath: String,
    val apkPath: String,
) {
    companion object {
        const val META_MANIFEST = "holdings.brirorio.jin.UPDATE_MANIFEST_PATH"
        const val META_APK = "holdings.brirorio.jin.UPDATE_APK_PATH"
        const val BROWSER_MANIFEST_PATH = "/downloads/jin-browser/JinBrowser.manifest.json"
        const val BROWSER_APK_PATH = "/downloads/jin-browser/JinBrowser.apk"

        /** Host-root relative path only: starts with a single '/', no traversal,
         * never a full URL. Anything else returns [default]. */
        fun cleanPath(raw: String?, default: String): String {
            val p = raw?.trim().orEmpty()
            if (!p.startsWith("/") || p.startsWith("//")) return default
            if (p.contains("..") || p.contains("://")) return default
            return p
        }

        fun of(ctx: Context): AppUpdateConfig {
            val pm = ctx.packageManager
            val app = pm.getApplicationInfo(
                ctx.packageName,
                android.content.pm.PackageManager.GET_META_DATA,
            )
            val pi = pm.getPackageInfo(ctx.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= 28) {
                pi.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION") pi.versionCode
            }
            val meta = app.metaData
            return AppUpdateConfig(
                packageName = ctx.packageName,
                label = pm.getApplicationLabel(app).toString(),
                iconRes = app.icon,
                versionCode = versionCode,
                versionName = pi.versionName ?: versionCode.toString(),
                manifestPath = cleanPath(meta?.getString(META_MANIFEST), BROWSER_MANIFEST_PATH),
                apkPath = cleanPath(meta?.getString(META_APK), BROWSER_APK_PATH),
            )
        }
    }
}
