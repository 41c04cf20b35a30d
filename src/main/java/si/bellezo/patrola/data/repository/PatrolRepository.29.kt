package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.first
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.GuardDao
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.ScheduleCheckpointEntity

class PatrolRepository(
    private val guardDao: GuardDao,
    internal val checkpointDao: CheckpointDao,
    internal val patrolScheduleDao: PatrolScheduleDao,
    internal val appSettingsDao: AppSettingsDao
) {
    suspend fun addPatrolTimeWindow(window: NewPatrolTimeWindow): Boolean {
        if (window.startMinuteOfDay !in 0..<DayMinutes) return false
        // A duration must be from 1 to 1440 minutes, so a window never covers more than one day.
        if (window.durationMinutes !in 1..DayMinutes) return false

        val now = System.currentTimeMillis()
        // Wraps past midnight, so the end can be earlier than the start: 1380 + 120 = 1500, and
        // 1500 % 1440 = 60. A full 1440-minute window ends at its own start minute.
        val endMinuteOfDay = (window.startMinuteOfDay + window.durationMinutes) % DayMinutes
        val existingSchedules = patrolScheduleDao.getActiveSchedules()
        // Rejected before anything is written, so a clash leaves the stored data unchanged.
        if (existingSchedules.any { it.overlaps(window) }) return false

        val appSettings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Broken checkpoints are left out of both the count and the ordered list.
        val checkpoints = checkpointDao.observeOrderedCheckpointDetails()
            .first()
            .filter { !it.broken }

        val primarySchedule = patrolScheduleDao.observePrimaryScheduleSnapshot()
        val scheduleId = patrolScheduleDao.insertSchedule(
            PatrolScheduleEntity(
                scheduleName = window.toScheduleName(),
                assignedGuardId = guardDao.observePrimaryGuardSnapshot()?.guardId,
                startTime = window.startMinuteOfDay,
                endTime = endMinuteOfDay,
                daysOfWeekMask = window.kind.daysOfWeekMask(),
                gracePeriodMinutes = primarySchedule?.gracePeriodMinutes ?: 10,
                nfcRequiredScanOrder = appSettings.nfcRequiredScanOrder,
                checkpointCount = checkpoints.size,
                isActive = true,
                createdAt = now,
                updatedAt = now
            )
        )

        // Needs the id returned by the insert. Scan order is 1-based.
        patrolScheduleDao.upsertScheduleCheckpoints(
            checkpoints.mapIndexed { index, checkpoint ->
                ScheduleCheckpointEntity(
                    scheduleId = scheduleId,
                    checkpointId = checkpoint.checkpointId,
                    checkpointOrder = index + 1
                )
            }
        )
        return true
    }

    // Soft delete: the schedule is kept but marked inactive.
    suspend fun deletePatrolTimeWindow(scheduleId: Long): Boolean {
        // An unknown id returns false.
        val schedule = patrolScheduleDao.getScheduleById(scheduleId) ?: return false
        patrolScheduleDao.updateSchedule(
            schedule.copy(
                isActive = false,
                updatedAt = System.currentTimeMillis()
            )
        )
        return true
    }
}

private const val DayMinutes = 24 * 60
