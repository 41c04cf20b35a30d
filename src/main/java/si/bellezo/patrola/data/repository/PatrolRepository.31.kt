package si.bellezo.patrola.data.repository

import androidx.room.withTransaction
import si.bellezo.patrola.data.local.NfcScanDao
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolSessionDao
import si.bellezo.patrola.data.local.PatrolSessionStatus
import si.bellezo.patrola.data.local.PatrolaDatabase

class PatrolRepository(
    private val database: PatrolaDatabase,
    private val patrolScheduleDao: PatrolScheduleDao,
    private val patrolSessionDao: PatrolSessionDao,
    private val nfcScanDao: NfcScanDao
) {

    // Ends the active patrol. It counts as completed only when every expected checkpoint
    // was scanned, and in order when the schedule requires it.
    suspend fun stopPatrol() {
        // Reads and the update share one transaction, so the count, the scans and the saved status
        // all come from the same state.
        database.withTransaction {
            val activeSession = observeActiveSessionSnapshot(patrolSessionDao) ?: return@withTransaction

            val scanCount = nfcScanDao.getScanCountForSession(activeSession.patrolSessionId)
            // A session without a schedule expects no checkpoints, so any single scan makes it
            // complete.
            val expectedCheckpointDetails = activeSession.scheduleId
                ?.let { scheduleId -> patrolScheduleDao.getCheckpointDetailsForSchedule(scheduleId) }
                .orEmpty()
            val expectedCheckpointIds = expectedCheckpointDetails
                .map { detail -> detail.checkpointId }
                .toSet()
            val scans = nfcScanDao.getScansForSession(activeSession.patrolSessionId)
            val scannedCheckpointIds = scans.map { scan -> scan.checkpointId }.toSet()
            // Order is not enforced when there is no schedule or it cannot be found.
            val orderRequired = activeSession.scheduleId
                ?.let { scheduleId -> patrolScheduleDao.getScheduleById(scheduleId)?.checkpointOrderRequired }
                ?: false
            val allOrdersMatch = !orderRequired || scans.all { scan -> scan.matchedExpectedOrder }
            // Without scanCount > 0, an empty expected set would count a scanless patrol as
            // completed.
            val completedAllExpectedCheckpoints = scanCount > 0 &&
                allOrdersMatch &&
                expectedCheckpointIds.all { checkpointId -> checkpointId in scannedCheckpointIds }

            val now = System.currentTimeMillis()

            // Branch order matters: no scans outranks out-of-order, and "Early patrol." applies
            // only once complete.
            val finalisedStatus = when {
                scanCount == 0 -> "Patrol ended without checkpoint scans."
                !allOrdersMatch -> "Patrol has out-of-order checkpoint scans."
                completedAllExpectedCheckpoints && activeSession.startedEarly ->
                    "Early patrol."
                completedAllExpectedCheckpoints -> "Patrol completed."
                else -> "Patrol stopped before all checkpoints were scanned."
            }

            patrolSessionDao.updateSession(
                activeSession.copy(
                    status = when {
                        completedAllExpectedCheckpoints -> PatrolSessionStatus.COMPLETED
                        else -> PatrolSessionStatus.INCOMPLETE
                    },
                    completedAllExpectedCheckpoints = completedAllExpectedCheckpoints,
                    statusMessage = finalisedStatus,
                    endedAtMillis = now,
                    updatedAtMillis = now
                )
            )
            // Runs before commit; if it throws, the session update is rolled back.
            syncEnterprisePatrolActivityIfConfigured()
        }
    }

    suspend fun deleteReportSession(sessionId: Long): Boolean {
        // False when no row matched, e.g. an unknown id.
        return patrolSessionDao.deleteSession(sessionId) > 0
    }

}
