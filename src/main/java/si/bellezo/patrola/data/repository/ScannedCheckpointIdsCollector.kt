package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.local.NfcScanEntity

class ScannedCheckpointIdsCollector<T>(
    private val downstream: FlowCollector<Set<Long>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val ids = (value as List<NfcScanEntity>).map { it.checkpointId }.toSet()
        downstream.emit(ids)
    }
}
