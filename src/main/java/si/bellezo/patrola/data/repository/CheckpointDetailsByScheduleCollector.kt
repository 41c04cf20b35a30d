/*
 * Adapts a downstream collector so that each emitted checkpoint-details list is regrouped into a
 * map keyed by scheduleId.
 */
package si.bellezo.patrola.data.repository

internal class CheckpointDetailsByScheduleCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Map<Long, List<si.bellezo.patrola.data.local.ReportScheduleCheckpointDetails>>>,
) : kotlinx.coroutines.flow.FlowCollector<List<si.bellezo.patrola.data.local.ReportScheduleCheckpointDetails>> {
    override suspend fun emit(value: List<si.bellezo.patrola.data.local.ReportScheduleCheckpointDetails>) {
        // For example, scheduleIds 1,2,1 give {1=[a,c], 2=[b]}, and an empty list emits an empty
        // map.
        collector.emit(value.groupBy { it.scheduleId })
    }
}
