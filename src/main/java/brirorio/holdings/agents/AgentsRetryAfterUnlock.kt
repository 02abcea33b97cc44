package brirorio.holdings.agents

import holdings.brirorio.jincore.CrashLog
import kotlin.concurrent.thread

/** After the screen lock was confirmed: runs [work] again, once, off the UI thread. */
internal class AgentsRetryAfterUnlock(
    private val work: () -> Unit,
    private val activity: AgentsActivity,
    private val fail: (String) -> Unit,
) : () -> Unit {
    /**
     * Called on the UI thread from onActivityResult. A second lock failure is not prompted again;
     * it ends as "Could not confirm."
     */
    override fun invoke() {
        thread {
            try {
                work()
            } catch (t: Throwable) {
                CrashLog.record("agents key", t)
                activity.runOnUiThread { fail("Could not confirm.") }
            }
        }
    }
}
