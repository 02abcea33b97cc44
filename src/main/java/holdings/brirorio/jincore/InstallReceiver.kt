package holdings.brirorio.jincore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * The PackageInstaller status of an [Updater.install] session, handed to [Notices]: a needed
 * confirmation opens at once in the foreground (else a tap-to-install notice), success and
 * failure are reported.
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val vn = intent.getStringExtra("versionName") ?: "?"
        // No default of -1: that is STATUS_PENDING_USER_ACTION.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (JinForeground.active) {
                    try {
                        ctx.startActivity(confirm)
                        return
                    } catch (_: Exception) { /* fall through to the notice */ }
                }
                Notices.tapToInstall(ctx, vn, confirm)
            }
            PackageInstaller.STATUS_SUCCESS -> Notices.updated(ctx, vn)
            else -> Notices.failed(ctx, vn,
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status")
        }
    }
}
