package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.first
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolSessionDao
import si.bellezo.patrola.data.local.ScheduleCheckpointEntity

class PatrolRepository(
    private val checkpointDao: CheckpointDao,
    private val patrolScheduleDao: PatrolScheduleDao,
    private val patrolSessionDao: PatrolSessionDao
) {

    private suspend fun syncActiveSchedulesToCheckpointIds(
        checkpointIds: List<Long>,
        checkpointOrderRequired: Boolean,
        updatedAtEpochMillis: Long
    ) {
        // Looked up once for all schedules; ids with no checkpoint are left out of the map, so
        // they count as inactive.
        val activeCheckpointsById = checkpointIds.mapNotNull { checkpointId ->
            checkpointDao.getCheckpointById(checkpointId)?.let { checkpointId to it }
        }.toMap()

        // Every active schedule gets the same list, with sortOrder starting at 1.
        patrolScheduleDao.getActiveSchedules().forEach { schedule ->
            val scheduleCheckpoints = checkpointIds.mapIndexed { index, checkpointId ->
                ScheduleCheckpointEntity(
                    scheduleId = schedule.scheduleId,
                    checkpointId = checkpointId,
                    sortOrder = index + 1
                )
            }

            patrolScheduleDao.replaceScheduleCheckpoints(
                scheduleId = schedule.scheduleId,
                checkpoints = scheduleCheckpoints
            )

            // Only checkpoints that exist and are not broken count towards the schedule.
            val activeCheckpointCount = checkpointIds.count { checkpointId ->
                activeCheckpointsById[checkpointId]?.broken == false
            }

            // Count can be smaller than the rows just written. With ids [5, 7, 9], where 7 is
            // broken and 9 is not found, three rows are stored but checkpointCount becomes 1.
            patrolScheduleDao.updateSchedule(
                schedule.copy(
                    checkpointCount = activeCheckpointCount,
                    checkpointOrderRequired = checkpointOrderRequired,
                    updatedAtEpochMillis = updatedAtEpochMillis
                )
            )
        }
    }

    suspend fun buildLatestReportEmailPayload(): ReportEmailPayload? {
        // first() reads only the current emission; returns null when there is no session.
        val session = patrolSessionDao.observeLatestSession().first() ?: return null
        return buildReportEmailPayload(session)
    }

}
