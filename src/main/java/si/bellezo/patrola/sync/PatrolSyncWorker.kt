/*
 * Runs as a WorkManager coroutine worker that pushes locally stored enterprise patrol data to the
 * enterprise sync API. It finishes with success and does no work unless settings exist, the mode
 * is "Enterprise" and a sync token is set. Otherwise it first uploads NFC pairing scans, then
 * drains the sync outbox in at most 20 upload rounds.
 */
package si.bellezo.patrola.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.data.repository.EnterpriseDeviceNotEnrolledException
import si.bellezo.patrola.data.repository.PatrolRepository

/**
 * Uploads pending enterprise sync data in up to 20 batches; an unenrolled device
 * gets its enterprise enrollment cleared.
 */
class PatrolSyncWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        val db = PatrolaDatabase.getInstance(applicationContext)
        val settings = db.appSettingsDao().getSettings() ?: return Result.success()
        if (settings.appMode != "Enterprise") return Result.success()
        if (settings.enterpriseSyncToken.isNullOrBlank()) return Result.success()

        val repo = PatrolRepository(
            db,
            db.appUserDao(),
            db.guardDao(),
            db.checkpointDao(),
            db.floorMapDao(),
            db.floorMapPointDao(),
            db.patrolScheduleDao(),
            db.patrolSessionDao(),
            db.gpsTrackPointDao(),
            db.nfcScanDao(),
            db.patrolAlertDao(),
            db.issueReportDao(),
            db.appSettingsDao(),
            db.holidayCountryDao(),
            db.holidayDateDao(),
            db.loginLogDao(),
        )
        return try {
            try {
                repo.uploadAllLocalNfcPairingScansForEnterprise()
            } catch (e: CancellationException) {
                // Cancellation is rethrown here so the generic Exception branch below cannot
                // swallow it.
                throw e
            } catch (e: EnterpriseDeviceNotEnrolledException) {
                // Rethrown so the outer handler can clear the enrollment.
                throw e
            } catch (_: Exception) {
                // A failed pairing scan upload does not stop the outbox sync
            }
            val outboxDao = db.syncOutboxDao()
            var iterations = 0
            // The cap bounds one run; any rows still queued after 20 rounds lead to a retry.
            while (iterations < 20) {
                val pending = outboxDao.pending()
                if (pending.isEmpty()) break
                // The URL is only required once something is pending, and a missing URL is a
                // failure rather than a retry.
                val url = settings.enterpriseSyncApiBaseUrl ?: return Result.failure()
                // A null upload result ends this run with a retry.
                repo.uploadEnterprisePatrolActivity(url, settings.enterpriseSyncToken)
                    ?: return Result.retry()
                iterations++
            }
            if (outboxDao.count() == 0) Result.success() else Result.retry()
        } catch (e: CancellationException) {
            throw e
        } catch (e: EnterpriseDeviceNotEnrolledException) {
            // An unenrolled device has its enrollment cleared and reports success, so no retry is
            // scheduled.
            repo.clearEnterpriseEnrollment()
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
