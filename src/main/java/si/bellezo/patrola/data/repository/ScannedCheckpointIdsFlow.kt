/*
 * Exposes a Set<Long> flow over a flow of NfcScanEntity lists.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.local.NfcScanEntity

class ScannedCheckpointIdsFlow(
    private val upstream: Flow<List<NfcScanEntity>>,
) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        // Upstream exceptions propagate out of collect, and ScannedCheckpointIdsCollector receives
        // each emitted list.
        upstream.collect(ScannedCheckpointIdsCollector(collector))
    }
}
