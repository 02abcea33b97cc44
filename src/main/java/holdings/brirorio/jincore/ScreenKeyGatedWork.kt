/*
 * Runs a piece of work and, if it throws UserNotAuthenticatedException, switches to the UI thread
 * to launch the device-credential screen through activity.confirmLock. Before launching, it stores
 * in activity.afterAuth a callback that reruns the same work on a new thread. Any other failure,
 * and a failing retry, is recorded with CrashLog and shown as a note followed by render().
 */
package holdings.brirorio.jincore

import android.app.KeyguardManager
import android.security.keystore.UserNotAuthenticatedException
import kotlin.concurrent.thread

class ScreenKeyGatedWork(
    private val work: () -> Unit,
    private val activity: JinScreenActivity,
    private val manager: KeyguardManager,
    private val prompt: String
) : () -> Unit {
    override fun invoke() {
        try {
            work()
        } catch (e: UserNotAuthenticatedException) {
            // The key needs a fresh unlock: ask for the screen lock, then retry the work
            activity.ui.post {
                val intent = manager.createConfirmDeviceCredentialIntent(prompt, "Confirm it's you")
                // Android returns null here when the device has no secure lock set, so the user
                // only gets a note and no retry.
                if (intent == null) {
                    activity.note = "This phone can't confirm a screen lock."
                    activity.render()
                } else {
                    activity.afterAuth = {
                        thread {
                            try {
                                work()
                            } catch (t: Throwable) {
                                CrashLog.record("${activity.appTitle} key", t)
                                activity.ui.post {
                                    activity.note = "Could not confirm."
                                    activity.render()
                                }
                            }
                        }
                    }
                    activity.confirmLock.launch(intent)
                }
            }
        } catch (t: Throwable) {
            CrashLog.record("${activity.appTitle} key", t)
            activity.ui.post {
                activity.note = "Could not confirm."
                activity.render()
            }
        }
    }
}
