/*
 * Streams a schedule's checkpoint details into the collector, or a single empty list when the id
 * is null.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import si.bellezo.patrola.data.local.ScheduleCheckpointDetails

internal suspend inline fun PatrolRepository.transformCheckpointDetails(
    id: Long?,
    emit: FlowCollector<List<ScheduleCheckpointDetails>>
) {
    // emitAll suspends until the chosen flow completes.
    emit.emitAll(
        if (id == null) flowOf(emptyList())
        else patrolScheduleDao.observeCheckpointDetailsForSchedule(id)
    )
}
