/*
 * Emits into a collector the NFC scans recorded for the given patrol session, with consecutive
 * identical lists from the DAO's observation suppressed.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import si.bellezo.patrola.data.local.NfcScanEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity

internal class LatestSessionScans(
    private val repository: PatrolRepository
) {
    suspend operator fun invoke(collector: kotlinx.coroutines.flow.FlowCollector<List<NfcScanEntity>>, session: PatrolSessionEntity?) {
        // With no session, one empty list is emitted and emitAll returns, so this call gives the
        // collector exactly one value.
        return collector.emitAll(
            if (session == null) kotlinx.coroutines.flow.flowOf(emptyList()) else repository.nfcScanDao.observeScansForSession(session.patrolSessionId).distinctUntilChanged()
        )
    }
}
