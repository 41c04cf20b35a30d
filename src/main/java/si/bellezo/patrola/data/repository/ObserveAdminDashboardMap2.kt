package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.NfcScanEntity

/**
 * Exposes scans keyed by session id; each emitted list is regrouped in full.
 */
internal class ObserveAdminDashboardMap2(
    private val upstream: kotlinx.coroutines.flow.Flow<List<NfcScanEntity>>
) : kotlinx.coroutines.flow.Flow<Map<Long, List<NfcScanEntity>>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<Long, List<NfcScanEntity>>>) {
        upstream.collect(ObserveAdminDashboardMap2Collector(collector))
    }
}
