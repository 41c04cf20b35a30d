/*
 * Exposes issue reports as a flow of maps from patrol session id to that session's reports, one
 * map per upstream list.
 */
package si.bellezo.patrola.data.repository

internal class IssueReportsBySessionFlow(
    private val source: kotlinx.coroutines.flow.Flow<List<si.bellezo.patrola.data.local.IssueReportEntity>>,
) : kotlinx.coroutines.flow.Flow<Map<Long, List<si.bellezo.patrola.data.local.IssueReportEntity>>> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<Map<Long, List<si.bellezo.patrola.data.local.IssueReportEntity>>>,
    ) {
        // Each source list yields exactly one map, so an empty or all-sessionless list still emits
        // an empty map.
        source.collect(IssueReportsBySessionCollector(collector))
    }
}
