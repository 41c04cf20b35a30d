package si.bellezo.patrola.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules PatrolSyncWorker. Both calls only enqueue work (they are made inside Room
 * transactions); the worker runs once the phone has a network connection.
 */
object PatrolSyncScheduler {
    private const val PERIODIC_WORK_NAME = "patrol-sync-periodic"
    private const val ONE_TIME_WORK_NAME = "patrol-sync-now"

    private fun networkConstraints(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * The regular upload, every 15 minutes (WorkManager's shortest period); an existing
     * registration is kept.
     */
    fun register(context: Context) {
        val request = PeriodicWorkRequestBuilder<PatrolSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(networkConstraints())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * One upload soon after a local change. While one is waiting or running it is kept: the
     * worker reads the outbox until it is empty.
     */
    fun enqueue(context: Context) {
        val request = OneTimeWorkRequestBuilder<PatrolSyncWorker>()
            .setConstraints(networkConstraints())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(ONE_TIME_WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }
}
