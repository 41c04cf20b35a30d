/*
 * Turns a flow of scan lists into a flow of maps keyed by patrolSessionId, regrouping each list
 * through ScansBySessionCollector as it arrives, so an empty list gives an empty map.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.NfcScanEntity

internal class ScansBySessionFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<List<NfcScanEntity>>
) : kotlinx.coroutines.flow.Flow<Map<Long, List<NfcScanEntity>>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<Long, List<NfcScanEntity>>>) {
        upstream.collect(ScansBySessionCollector(collector))
    }
}
