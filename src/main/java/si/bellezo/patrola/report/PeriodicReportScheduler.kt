/*
 * Keeps the periodic report job in line with a single flag. When enabled, it enqueues
 * PeriodicReportWorker every 15 minutes under one unique name. When disabled, it cancels that
 * work.
 */
package si.bellezo.patrola.report

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object PeriodicReportScheduler {
    private const val UNIQUE_WORK_NAME = "patrola_periodic_reports"

    fun sync(context: Context, enabled: Boolean) {
        val workManager = WorkManager.getInstance(context)
        if (!enabled) {
            workManager.cancelUniqueWork(UNIQUE_WORK_NAME)
            return
        }
        val request = PeriodicWorkRequestBuilder<PeriodicReportWorker>(15, TimeUnit.MINUTES).build()
        // UPDATE keeps already enqueued work and its timing while applying the new request, so
        // repeated sync calls don't duplicate or restart it.
        workManager.enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
