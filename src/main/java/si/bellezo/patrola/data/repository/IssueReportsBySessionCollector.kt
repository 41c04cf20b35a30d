package si.bellezo.patrola.data.repository

// Groups issue reports by their patrol session; reports without a session are skipped.
internal class IssueReportsBySessionCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Map<Long, List<si.bellezo.patrola.data.local.IssueReportEntity>>>,
) : kotlinx.coroutines.flow.FlowCollector<List<si.bellezo.patrola.data.local.IssueReportEntity>> {
    /**
     * One map is emitted per upstream list; each session's reports keep input order, and an empty
     * list emits an empty map.
     */
    override suspend fun emit(value: List<si.bellezo.patrola.data.local.IssueReportEntity>) {
        collector.emit(
            value.mapNotNull { report -> report.patrolSessionId?.let { sessionId -> sessionId to report } }
                .groupBy({ it.first }, { it.second }),
        )
    }
}
