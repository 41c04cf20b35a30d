/*
 * Turns each upstream scan list into its set of checkpoint ids for downstream.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.local.NfcScanEntity

class ScannedCheckpointIdsCollector(
    private val downstream: FlowCollector<Set<Long>>,
) : FlowCollector<List<NfcScanEntity>> {
    override suspend fun emit(value: List<NfcScanEntity>) {
        // Repeat scans collapse: ids 3, 3, 5 give {3, 5}.
        val ids = value.map { it.checkpointId }.toSet()
        downstream.emit(ids)
    }
}
