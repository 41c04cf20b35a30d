package si.bellezo.patrola.data.repository

import androidx.room.withTransaction
import kotlinx.coroutines.flow.first
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.data.local.ScheduleCheckpointEntity

class PatrolRepository(
    private val database: PatrolaDatabase,
    private val checkpointDao: CheckpointDao,
    private val patrolScheduleDao: PatrolScheduleDao,
    private val appSettingsDao: AppSettingsDao,
) {
    /**
     * Returns true only when the checkpoint was deactivated and unlinked from schedules.
     */
    suspend fun deleteCheckpoint(checkpointId: Long): Boolean {
        return database.withTransaction {
            // Only active checkpoints are searched, so an unknown or already deleted ID returns
            // false and changes nothing.
            val checkpoint = checkpointDao.observeActiveCheckpoints()
                .first()
                .find { it.checkpointId == checkpointId }
                ?: return@withTransaction false
            // With no stored settings row, the default settings decide the mode.
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            // In Enterprise mode, checkpoints already confirmed on the web can't be deleted locally.
            if (settings.appMode == "Enterprise" && checkpoint.confirmedOnWeb) {
                return@withTransaction false
            }
            val nowEpochMillis = System.currentTimeMillis()
            // Soft delete: the checkpoint is deactivated rather than removed.
            checkpointDao.updateCheckpoint(
                checkpoint.copy(
                    isActive = false,
                    updatedAtEpochMillis = nowEpochMillis,
                ),
            )
            patrolScheduleDao.deleteCheckpointFromSchedules(checkpointId)
            // Renumber each active schedule's remaining checkpoints as 1..n in the order the
            // details are returned, so removing the second of three leaves orders 1 and 2 with no
            // gap.
            patrolScheduleDao.getActiveSchedules().forEach { schedule ->
                val checkpointDetails = patrolScheduleDao.getCheckpointDetailsForSchedule(schedule.scheduleId)
                val remainingCheckpointIds = checkpointDetails
                    .mapIndexed { index, detail ->
                        ScheduleCheckpointEntity(
                            scheduleId = schedule.scheduleId,
                            checkpointId = detail.checkpointId,
                            checkpointOrder = index + 1,
                        )
                    }
                patrolScheduleDao.replaceScheduleCheckpoints(schedule.scheduleId, remainingCheckpointIds)
                // The stored count is set to the number of checkpoints left after the removal.
                patrolScheduleDao.updateSchedule(
                    schedule.copy(
                        checkpointCount = checkpointDetails.size,
                        updatedAtEpochMillis = nowEpochMillis,
                    ),
                )
            }
            markEnterpriseSyncPending(
                settings = settings,
                reason = "nfc_checkpoint_changed",
                updatedAtEpochMillis = nowEpochMillis,
            )
            true
        }
    }

    suspend fun markCheckpointBroken(checkpointId: Long, missing: Boolean = false): Boolean {
        return database.withTransaction {
            // Unknown or inactive checkpoints return false without any write.
            val checkpoint = checkpointDao.getCheckpointById(checkpointId) ?: return@withTransaction false
            if (!checkpoint.isActive) {
                return@withTransaction false
            }
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            val nowEpochMillis = System.currentTimeMillis()
            // Exactly one flag is set: Enterprise mode marks the checkpoint broken, any other mode
            // marks it as needing an edit on the web.
            checkpointDao.updateCheckpoint(
                checkpoint.copy(
                    requiresEditOnWeb = settings.appMode != "Enterprise",
                    isMarkedBroken = settings.appMode == "Enterprise",
                    isMissing = missing,
                    updatedAtEpochMillis = nowEpochMillis,
                ),
            )
            markEnterpriseSyncPending(
                settings = settings,
                reason = "nfc_checkpoint_marked_broken",
                updatedAtEpochMillis = nowEpochMillis,
            )
            true
        }
    }

}
