package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.NfcScanEntity

internal class ScansBySessionCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Map<Long, List<NfcScanEntity>>>
) : kotlinx.coroutines.flow.FlowCollector<List<NfcScanEntity>?> {
    // Groups the scans by the patrol session they belong to.
    override suspend fun emit(value: List<NfcScanEntity>?) {
        // The !! throws on a null list; an empty list yields an empty map.
        return downstream.emit(value!!.groupBy { it.patrolSessionId })
    }
}
