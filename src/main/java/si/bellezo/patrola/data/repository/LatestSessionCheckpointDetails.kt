/*
 * Emits into a collector the checkpoint details for the schedule of the given session, as observed
 * from the DAO, with consecutive equal lists dropped.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import si.bellezo.patrola.data.local.ScheduleCheckpointDetails
import si.bellezo.patrola.data.local.PatrolSessionEntity

internal class LatestSessionCheckpointDetails(
    private val repository: PatrolRepository
) {
    suspend operator fun invoke(collector: kotlinx.coroutines.flow.FlowCollector<List<ScheduleCheckpointDetails>>, session: PatrolSessionEntity?) {
        // A null session, or a session whose scheduleId is null, yields one empty list and then
        // completes instead of observing the DAO.
        return collector.emitAll(
            session?.scheduleId?.let { repository.patrolScheduleDao.observeCheckpointDetailsForSchedule(it).distinctUntilChanged() }
                ?: kotlinx.coroutines.flow.flowOf(emptyList())
        )
    }
}
