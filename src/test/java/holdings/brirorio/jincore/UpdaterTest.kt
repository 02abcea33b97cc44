/*
 * Exercises the self-update under Robolectric. Updater.check fetches the offered release,
 * UpdateVerify gates it on package, version, hash and signer, and Updater.install opens a
 * PackageInstaller session. The signers of the running app and of the downloaded file are set
 * through the shadow PackageManager. Outcomes are read back as the notification with id 7301,
 * started activities, WorkManager entries and the crash log. JinForeground.active decides whether
 * a prompt opens a screen at once or only posts a notice, so it is reset after each test.
 */
package holdings.brirorio.jincore

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.startup.InitializationProvider
import androidx.work.NetworkType
import androidx.concurrent.futures.ResolvableFuture
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** The self-update against the stand-in update host, its gate, the install report, notices and the crash log. */
class UpdaterTest : HostTest() {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val pm get() = shadowOf(ctx.packageManager)
    /**
     * check is expected to leave the version-19 download at this cache path.
     */
    private val apk get() = File(ctx.cacheDir, "update-19.apk")

    /**
     * Resets the flag so a test that set it does not leak into the next.
     */
    @After fun background() { JinForeground.active = false }

    /**
     * Built through Shadow, with the one certificate as both the current and the past signer.
     */
    private fun signing(cert: String) = Shadow.newInstanceOf(SigningInfo::class.java).also {
        shadowOf(it).setSignatures(arrayOf(Signature(cert)))
        shadowOf(it).setPastSigningCertificates(arrayOf(Signature(cert)))
    }

    /** This app signed with [own]; the downloaded APK (read by PackageManager) signed with [theirs]. */
    private fun signers(own: String, theirs: String) {
        // The installed app's own signer.
        pm.getInternalMutablePackageInfo(ctx.packageName).signingInfo = signing(own)
        @Suppress("DEPRECATION")
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = ctx.packageName; versionCode = 19; signingInfo = signing(theirs)
        })
    }

    private fun notice(): Notification? = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(7301)
    private fun title() = notice()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test fun `check downloads and gates the offered release, install hands it to PackageInstaller`() {
        signers("c0ffee", "c0ffee")
        // The app claims version 18, so release 19 is offered.
        val offer = Updater.check(ctx, 18)!!
        assertEquals(19, offer.versionCode)
        assertEquals("5.0.8", offer.versionName)
        // The offer's hash is that of the file left in the cache.
        assertEquals(Updater.sha256(apk), offer.sha256)
        Updater.install(ctx, offer)
        val session = ctx.packageManager.packageInstaller.allSessions.single()
        assertEquals(ctx.packageName, session.appPackageName)
        // Already at 19, nothing is offered.
        assertNull(Updater.check(ctx, 19))   // up to date
    }

    @Test fun `an APK signed by another key is refused and not kept`() {
        signers("c0ffee", "badbad")
        try {
            Updater.check(ctx, 18); fail()
        } catch (e: SecurityException) {
            assertEquals("APK is signed by a different key than this app", e.message)
        }
        // A refused download is deleted, not left in the cache.
        assertFalse(apk.exists())
    }

    @Test fun `runOnce asks for the install grant before installing`() {
        signers("c0ffee", "c0ffee")
        // Without the install grant, runOnce stops and posts the ready notice.
        pm.setCanRequestPackageInstalls(false)
        assertEquals("needs 'install unknown apps' for Agents", Updater.runOnce(ctx))
        assertEquals("Agents 5.0.8 is ready", title())
        JinForeground.active = true   // on screen: the system page opens at once
        Updater.runOnce(ctx)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        pm.setCanRequestPackageInstalls(true)
        // With the grant it goes on to install.
        assertEquals("installing 5.0.8", Updater.runOnce(ctx))
        // Opening the app clears the notice.
        Notices.clearOnOpen(ctx)
        assertNull(notice())
    }

    @Test fun `the gate refuses each broken rule`() {
        val sha = "ab".repeat(32)
        // A function, so each case mutates a fresh manifest.
        fun m() = JSONObject().put("package", "p").put("versionCode", 2).put("sha256", sha)
        // Fields in order: package, versionCode, signers, sha256.
        val good = UpdateVerify.Apk("p", 2, setOf("s"), sha)
        // null means the release passes.
        assertNull(UpdateVerify.verify(m(), "p", 1, setOf("s"), good))
        // Each case breaks one rule: same version as installed, a non-hex hash, an APK mismatch in
        // hash, package or version, an empty own-signer set, an extra APK signer, and a pinned
        // certificate that is not the signer.
        val refusals = listOf(
            UpdateVerify.verify(m().put("package", "q"), "p", 1, setOf("s"), good) to "manifest is for another package",
            UpdateVerify.verify(m(), "p", 2, setOf("s"), good) to "manifest versionCode 2 is not newer than 2",
            UpdateVerify.verify(m().put("sha256", "xyz"), "p", 1, setOf("s"), good) to "manifest sha256 is missing or malformed",
            UpdateVerify.verify(m(), "p", 1, setOf("s"), good.copy(sha256 = "cd".repeat(32))) to "APK sha256 ${"cd".repeat(32)} does not match manifest",
            UpdateVerify.verify(m(), "p", 1, setOf("s"), good.copy(packageName = "q")) to "APK is another package",
            UpdateVerify.verify(m(), "p", 1, setOf("s"), good.copy(versionCode = 3)) to "APK versionCode 3 does not match manifest 2",
            UpdateVerify.verify(m(), "p", 1, emptySet(), good) to "cannot read this app's own signer",
            UpdateVerify.verify(m(), "p", 1, setOf("s"), good.copy(signers = setOf("s", "t"))) to "APK is signed by a different key than this app",
            UpdateVerify.verify(m().put("signing", JSONObject().put("certificateSha256", "T")), "p", 1, setOf("s"), good)
                to "APK signer does not match manifest certificate",
        )
        for ((got, want) in refusals) assertEquals(want, got)
    }

    /**
     * Builds the status intent that InstallReceiver receives, with versionName fixed at 5.0.8.
     */
    private fun report(status: Int, extra: Intent.() -> Unit = {}) = InstallReceiver().onReceive(ctx,
        Intent().putExtra("versionName", "5.0.8").putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))

    @Test fun `install statuses become notices`() {
        report(PackageInstaller.STATUS_SUCCESS)
        assertEquals("Agents updated to 5.0.8", title())
        // On failure, the installer's message becomes the notice text.
        report(PackageInstaller.STATUS_FAILURE_CONFLICT) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE") }
        assertEquals("Agents 5.0.8 not installed", title())
        assertEquals("INSTALL_FAILED_UPDATE_INCOMPATIBLE", notice()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action in the background only posts the ready notice.
        report(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals("Agents 5.0.8 is ready", title())
        JinForeground.active = true
        // In the foreground, the confirm intent is started at once.
        report(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
    }

    @Test fun `the worker is scheduled every six hours and once now`() {
        // WorkManager starts from the manifest's startup provider
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Enqueues both unique works: the six-hour periodic one and the one-off "now" one.
        UpdateWorker.schedule(ctx)
        val wm = WorkManager.getInstance(ctx)
        val periodic = wm.getWorkInfosForUniqueWork("jin-update-6h").get().single()
        assertEquals(6 * 3600_000L, periodic.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, periodic.constraints.requiredNetworkType)
        assertEquals(NetworkType.CONNECTED, wm.getWorkInfosForUniqueWork("jin-update-now").get().single().constraints.requiredNetworkType)
    }

    @Test fun `the worker's check succeeds, and a trust refusal is not retried`() {
        // Runs tasks on the calling thread, so doWork finishes inline.
        val direct = Executor { it.run() }
        // The last two lambdas are the progress and foreground updaters, returning futures that
        // are never completed.
        fun work() = UpdateWorker(ctx, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
            0, 0, direct, WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> ResolvableFuture.create() }, { _, _, _ -> ResolvableFuture.create() })).doWork()
        signers("c0ffee", "c0ffee")
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals("Agents 5.0.8 is ready", title())
        signers("c0ffee", "badbad")
        // A signer refusal still reports success, so WorkManager does not retry it.
        assertEquals(ListenableWorker.Result.success(), work())
    }

    /**
     * An empty stack trace keeps each record's size predictable.
     */
    private fun stackless(m: String) = IllegalStateException(m).apply { stackTrace = emptyArray() }

    @Test fun `the crash log keeps a bounded tail`() {
        val dir = File(ctx.filesDir, "crashes").apply { mkdirs() }
        // An empty directory has no tail.
        assertNull(CrashLog.tail(dir))
        // 300 records of over 1000 characters each, about 300 KB in all, must leave the file under
        // 80 KB.
        repeat(300) { CrashLog.recordTo(dir, "screen $it", stackless("boom $it " + "x".repeat(1000))) }
        assertTrue(File(dir, "crash.log").length() < 80 * 1024)
        val tail = CrashLog.tail(dir)!!
        // The tail is capped at 1500 characters and holds the newest record.
        assertTrue(tail.length <= 1500 && tail.contains("boom 299"))

        // install has to come before record, which takes no directory, and each entry is prefixed
        // with the version name and the given label.
        CrashLog.install(ctx)
        CrashLog.record("agents key", stackless("fatal one"))
        assertTrue(CrashLog.tail(ctx)!!.contains("5.0.7 agents key"))
    }
}
