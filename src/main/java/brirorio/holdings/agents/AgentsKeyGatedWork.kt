package brirorio.holdings.agents

import android.app.KeyguardManager
import android.content.Intent
import android.security.keystore.UserNotAuthenticatedException
import holdings.brirorio.jincore.CrashLog

/**
 * Runs [work]; if it throws because the key is locked behind a user auth,
 * prompt the system device-credential screen ("Confirm it's you") and retry after it.
 * Other failures are recorded in [CrashLog] and reported through [fail].
 */
internal class AgentsKeyGatedWork(
    private val work: () -> Unit,
    private val activity: AgentsActivity,
    private val km: KeyguardManager,
    private val prompt: String,
    private val fail: (String) -> Unit,
) : () -> Unit {
    /**
     * Runs on the worker thread that withKey starts.
     */
    override fun invoke() {
        try {
            work()
        } catch (e: UserNotAuthenticatedException) {
            activity.runOnUiThread {
                // This is null when the phone has no secure screen lock.
                val i: Intent? = km.createConfirmDeviceCredentialIntent(prompt, "Confirm it's you")
                if (i == null) {
                    fail("This phone can't confirm a screen lock. Set a PIN, pattern or fingerprint first.")
                } else {
                    // Both are set before the prompt starts; onActivityResult reads and clears
                    // them.
                    activity.afterAuthFail = fail
                    activity.afterAuth = AgentsRetryAfterUnlock(work, activity, fail)
                    @Suppress("DEPRECATION")
                    activity.startActivityForResult(i, activity.REQ_LOCK)
                }
            }
        } catch (t: Throwable) {
            // Any other failure thrown by work is logged; the message depends on whether the phone
            // has a screen lock.
            CrashLog.record("agents key", t)
            activity.runOnUiThread {
                fail(
                    if (km.isDeviceSecure) "Could not confirm."
                    else "Set a screen lock (PIN, pattern or fingerprint) first. It keeps your agents yours.",
                )
            }
        }
    }
}
