/*
 * Runs a fetch and then, on the UI thread, replaces the spinner with the result passed to show. A
 * result is dropped if its request token no longer matches activity.token or the activity is
 * finishing. A failed fetch shows a retry card, and a throwing show call is logged and replaced
 * with an error card.
 */
package holdings.brirorio.jincore

import android.widget.ProgressBar

class ScreenLoadTask<T>(
    private val fetch: () -> T,
    private val activity: JinScreenActivity,
    private val requestToken: Int,
    private val spinner: ProgressBar,
    private val show: (T) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Any Exception becomes null, so a fetch that legitimately returns null also gets the
        // retry card.
        val loaded = try {
            fetch()
        } catch (e: Exception) {
            null
        }
        activity.ui.post {
            // A newer load or a closing screen makes this result stale
            if (requestToken != activity.token) return@post
            if (activity.isFinishing) return@post
            activity.content.removeView(spinner)
            if (loaded == null) {
                activity.card { c ->
                    c.addView(
                        activity.tv(
                            "Can't reach the court right now.",
                            16f,
                            activity.th.text,
                            true
                        )
                    )
                    c.addView(activity.gap(8))
                    // This button calls only render() and does not fetch anything itself.
                    c.addView(activity.button("Try again") { activity.render() })
                }
                return@post
            }
            try {
                show(loaded)
            } catch (t: Throwable) {
                CrashLog.record("${activity.appTitle} screen", t)
                activity.card { c ->
                    c.addView(activity.tv("This screen couldn't open.", 15f, activity.th.text))
                }
            }
        }
    }
}
