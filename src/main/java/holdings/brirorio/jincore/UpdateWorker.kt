package holdings.brirorio.jincore

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Background update check: runs every six hours, plus once right away, and only
 * while a network is connected.
 */
class UpdateWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        return try {
            Log.i("JinUpdate", Updater.runOnce(applicationContext))
            Result.success()
        } catch (e: SecurityException) {
            // This catch must stay ahead of the general one, which would also take a
            // SecurityException and retry it.
            Log.w("JinUpdate", "refused: ${e.message}")
            Result.success()               // a real trust refusal, not a failure to retry
        } catch (e: Exception) {
            Log.w("JinUpdate", "check failed: ${e.message}")
            // Any other error counts as transient, and WorkManager reruns the work with its
            // backoff.
            Result.retry()
        }
    }

    companion object {
        private val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        fun schedule(ctx: Context) {
            val wm = WorkManager.getInstance(ctx)
            // KEEP leaves the existing periodic work in place when schedule runs again, so calling
            // it on every start doesn't push the next check back.
            wm.enqueueUniquePeriodicWork("jin-update-6h", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(UpdateWorker::class.java, 6, TimeUnit.HOURS)
                    .setConstraints(net).build())
            // One immediate check as well; KEEP leaves an already queued one in place.
            wm.enqueueUniqueWork("jin-update-now", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(UpdateWorker::class.java).setConstraints(net).build())
        }
    }
}
