package holdings.brirorio.jincore

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Self-updater core: the app installing itself.
 *
 * It fetches a manifest, then fetches its APK, and installs ONLY if both pass the security gate in
 * [UpdateVerify]. The manifest and download paths come from [AppUpdateConfig].
 */
object Updater {

    /** Default manifest path on the update host. */
    const val MANIFEST_PATH = "/downloads/jin-browser/JinBrowser.manifest.json"

    /** The result of a confirmed check: what is available, and where the gated APK sits on disk. */
    data class Offer(
        val versionName: String,
        val versionCode: Int,
        val apk: File,
        val sha256: String,
    )

    // -- pure helpers -------------------------------------------------------------------------

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /**
     * Reads in 64 KiB chunks so a whole APK is never held in memory at once.
     */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { ins ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = ins.read(buf)
                // read() returns -1 only at end of stream; a 0-byte read is not the end.
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Lowercase hex, matching the lowercased manifest digest it is compared with.
        return hex(md.digest())
    }

    /** SHA-256 (hex) of each signing certificate of a package; empty when there is none. On API 28+
     *  this reads `signingInfo` instead of the deprecated `signatures` field. */
    fun signerSha256(info: PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        val signers = if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            val signing = info.signingInfo!!
            // Several current signers: use them; a single signer: use its rotation history.
            if (signing.hasMultipleSigners()) signing.apkContentsSigners
            else signing.signingCertificateHistory
        } else info.signatures
        if (signers == null) return emptySet()
        // A Set, so the order and duplicates of certificates do not affect a comparison.
        return signers.map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }.toSet()
    }

    private fun flags(): Int {
        val signatures = @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES  // before 28
        val certs = PackageManager.GET_SIGNING_CERTIFICATES  // API 28+
        // The flag must match the branch in signerSha256: GET_SIGNING_CERTIFICATES fills
        // signingInfo and GET_SIGNATURES fills signatures.
        return if (Build.VERSION.SDK_INT >= 28) certs else signatures
    }

    fun ownSigner(ctx: Context): Set<String> =
        signerSha256(ctx.packageManager.getPackageInfo(ctx.packageName, flags()))

    // -- the check: manifest, download, gate --------------------------------------------------

    /** Fetch the manifest, download the APK, and gate both with [UpdateVerify]. `currentCode` is
     *  the installed versionCode. Null = up to date. Network, a missing field, a failed download,
     *  or any gate refusal THROWS with the reason. Blocking; call off the main thread. */
    fun check(ctx: Context, currentCode: Int): Offer? {
        val (code, text, detail) = JinNative.get(ctx, AppUpdateConfig.of(ctx).manifestPath)
        if (code != 200) {
            // A null detail is reported as no origin having answered at all.
            throw IllegalStateException("manifest HTTP $code" + (if (detail == null) " (no origin answered)" else ""))
        }
        val m = JSONObject(text)
        val manifestCode = m.getInt("versionCode")
        // Refuse a cross-package manifest BEFORE downloading anything.
        if (m.optString("package") != ctx.packageName) throw IllegalStateException("manifest is for another package")
        // An equal versionCode counts as up to date; only a strictly higher code goes on.
        if (manifestCode <= currentCode) return null  // up to date

        // The manifest's own sha256 is the expected digest.
        val expected = m.getString("sha256").lowercase()
        // The file name is keyed by versionCode, so a newer manifest never picks up an older file.
        val out = File(ctx.cacheDir, "update-$manifestCode.apk")
        // A cached download whose checksum already verifies skips the network.
        val cached = out.exists() && sha256(out) == expected
        if (!cached) {
            val path = m.getString("url")
            // Download straight into the cache file.
            if (JinNative.download(ctx, path, AppUpdateConfig.of(ctx).apkPath, out) == null) {
                throw IllegalStateException("APK download failed on every origin")
            }
        }
        // The digest is recomputed from the file on disk, and this value goes to the gate and the
        // Offer.
        val got = sha256(out)

        // An unparsable APK gives null, which reaches the gate as a null package, -1 and no
        // signers.
        val pi = ctx.packageManager.getPackageArchiveInfo(out.path, flags())
        val v = UpdateVerify.verify(
            m,
            ctx.packageName,
            currentCode,
            ownSigner(ctx),
            UpdateVerify.Apk(pi?.packageName, pi?.versionCode ?: -1, signerSha256(pi), got),
        )
        if (v != null) {
            // Never keep an APK the gate refused in cache.
            out.delete()
            throw SecurityException(v)
        }
        return Offer(m.optString("versionName", manifestCode.toString()), manifestCode, out, got)
    }

    // -- install ------------------------------------------------------------------------------

    /** True only on Android 12+ when the installer of record is this app itself. */
    fun canBeSilent(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 31) return false
        val installer = try {
            if (Build.VERSION.SDK_INT >= 30) ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
            else @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(ctx.packageName)
        } catch (e: Exception) { null }
        // A failed lookup leaves installer null, which never equals the package name.
        return installer == ctx.packageName
    }

    /** Hand the gated APK to PackageInstaller, asking for no user action where Android allows it.
     *  The install result is reported to [InstallReceiver]. */
    fun install(ctx: Context, offer: Offer) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val sid = installer.createSession(params)
        installer.openSession(sid).use { session ->
            try {
                // The declared size is the file length, so the session knows the full size before
                // bytes arrive.
                session.openWrite("update.apk", 0, offer.apk.length()).use { out ->
                    offer.apk.inputStream().use { it.copyTo(out) }
                    // Flushes the staged bytes to disk before the session is committed.
                    session.fsync(out)
                }
                // PackageInstaller adds its status extras to this intent, and on Android 12+ that
                // needs a mutable PendingIntent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                // Carry the offered version for InstallReceiver.
                val statusIntent = Intent(ctx, InstallReceiver::class.java)
                    .putExtra("versionName", offer.versionName)
                // The session id is the request code, so each session gets its own PendingIntent
                // and its own versionName extra.
                session.commit(PendingIntent.getBroadcast(ctx, sid, statusIntent, flags).intentSender)
            } catch (e: Exception) {
                session.abandon()   // a failed write or commit leaves no staged session behind
                throw e
            }
        }
    }

    /** One full pass: check, then install. Returns a short status line. */
    fun runOnce(ctx: Context): String {
        val cfg = AppUpdateConfig.of(ctx) // our installed versionCode, never a hardcoded number
        val offer = check(ctx, cfg.versionCode) ?: return "up to date (${cfg.versionName})"
        // On Android 8+ the app needs the install-unknown-apps grant, so it is checked before any
        // session is created.
        if (Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls()) {
            Notices.needsPermission(ctx, offer.versionName)  // honest, not a silent no-op
            return "needs 'install unknown apps' for ${cfg.label}"
        }
        install(ctx, offer)
        return "installing ${offer.versionName}"
    }

}
