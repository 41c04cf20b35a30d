/*
 * Wraps a flow of checkpoint-details lists so that collectors receive each list grouped by
 * scheduleId, one map per upstream list.
 */
package si.bellezo.patrola.data.repository

internal class CheckpointDetailsByScheduleFlow(
    private val source: kotlinx.coroutines.flow.Flow<List<si.bellezo.patrola.data.local.ReportScheduleCheckpointDetails>>,
) : kotlinx.coroutines.flow.Flow<Map<Long, List<si.bellezo.patrola.data.local.ReportScheduleCheckpointDetails>>> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<Map<Long, List<si.bellezo.patrola.data.local.ReportScheduleCheckpointDetails>>>,
    ) {
        // Nothing is buffered here: each source emission is grouped and forwarded before the
        // source continues.
        source.collect(CheckpointDetailsByScheduleCollector(collector))
    }
}
