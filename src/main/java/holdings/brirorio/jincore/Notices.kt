package holdings.brirorio.jincore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Update notifications: tap-to-install offers, the Unknown-sources grant, and reports of
 * installs that did or didn't take. Every body lands through `BigTextStyle`.
 */
object Notices {
    /**
     * One id for every notice, so each post replaces the one before; only one update notice shows
     * at a time.
     */
    private const val ID = 7301
    // One explicit channel for everything this class posts, so the importance is ours:
    // IMPORTANCE_LOW = visible in the shade, never a heads-up banner.
    private const val CH = "updates2"
    private const val OLD_CH = "updates" // deleted on sight

    private fun nm(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun builder(ctx: Context): Notification.Builder {
        // Channels exist only from API 26; older builds use the builder without a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // Runs on every post, so the old channel is removed even if it is recreated elsewhere.
            nm(ctx).deleteNotificationChannel(OLD_CH)
            nm(ctx).createNotificationChannel(
                NotificationChannel(CH, "App updates", NotificationManager.IMPORTANCE_LOW)
                    .apply { setShowBadge(false) },
            )
            return Notification.Builder(ctx, CH)
        }
        return Notification.Builder(ctx)
    }

    /**
     * Request code 0 for all taps; UPDATE_CURRENT makes the newest extras win. Android 12+
     * requires the mutability flag.
     */
    private fun pi(ctx: Context, intent: Intent): PendingIntent =
        PendingIntent.getActivity(
            ctx, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** `timeout`: stale offers expire from the shade after 6 h instead of piling up. */
    private fun post(ctx: Context, title: String, text: String, tap: Intent?) {
        val n = builder(ctx)
            .setSmallIcon(AppUpdateConfig.of(ctx).iconRes)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text)) // full text, one expand
            .setAutoCancel(true)
        // No launcher badge for these notices; both calls exist from API 26.
        if (Build.VERSION.SDK_INT >= 26) n.setBadgeIconType(Notification.BADGE_ICON_NONE).setTimeoutAfter(6 * 60 * 60_000L)
        // With no tap intent, tapping only dismisses the notice.
        tap?.let { n.setContentIntent(pi(ctx, it)) }
        // Posting must never break the update flow.
        try {
            nm(ctx).notify(ID, n.build())
        } catch (_: SecurityException) { /* notifications not permitted; the app still works */ }
    }

    fun tapToInstall(ctx: Context, vn: String, confirm: Intent) =
        post(
            ctx,
            "${AppUpdateConfig.of(ctx).label} $vn is ready",
            "Verified (sha256 + same signing key). Tap to install. On Android 12+ this is " +
                "only needed once; later updates install themselves.",
            confirm,
        )

    fun needsPermission(ctx: Context, vn: String) {
        val grant = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + ctx.packageName),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // In the foreground, open the system page directly; otherwise post a notice.
        if (JinForeground.active) {
            // Starting the settings page can throw, for example when no activity handles it; the
            // notice below is the fallback.
            try {
                ctx.startActivity(grant)
                return
            } catch (_: Exception) { /* fall through to the notice */ }
        }
        post(
            ctx,
            "${AppUpdateConfig.of(ctx).label} $vn is ready",
            "Tap, then switch on \"Allow from this source\" for ${AppUpdateConfig.of(ctx).label} once so it can update itself.",
            grant,
        )
    }

    fun failed(ctx: Context, vn: String, why: String) =
        post(ctx, "${AppUpdateConfig.of(ctx).label} $vn not installed", why, null)

    /**
     * The launch intent may be null, leaving a notice that only dismisses.
     */
    fun updated(ctx: Context, vn: String) =
        post(
            ctx, "${AppUpdateConfig.of(ctx).label} updated to $vn", "Installed automatically.",
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName),
        )

    /**
     * Cancels only this class's notice, not 7302.
     */
    fun clear(ctx: Context) = nm(ctx).cancel(ID)

    /**
     * Opening the app retracts the pending update notices: this class's notice and notice 7302.
     */
    fun clearOnOpen(ctx: Context) {
        try {
            nm(ctx).cancel(ID)      // our channel (Notices)
            // Id 7302 is cancelled here too, so one app open clears both notices.
            nm(ctx).cancel(7302)
        } catch (_: Exception) {}
    }
}
