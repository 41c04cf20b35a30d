/*
 * Forwards the set of checkpoint ids scanned in a session, built by ScannedCheckpointIdsFlow from
 * the DAO's scan lists, or a single empty set without a session.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import si.bellezo.patrola.data.local.PatrolSessionEntity

internal suspend inline fun PatrolRepository.transformSessionScans(
    session: PatrolSessionEntity?,
    emit: FlowCollector<Set<Long>>
) {
    emit.emitAll(
        if (session == null) {
            // flowOf emits this one empty set and completes, so emitAll returns at once.
            flowOf(emptySet())
        } else {
            // Identical consecutive scan lists are dropped before ScannedCheckpointIdsFlow, so
            // unchanged re-emissions are not remapped.
            nfcScanDao.observeScansForSession(session.patrolSessionId)
                .distinctUntilChanged()
                .let(::ScannedCheckpointIdsFlow)
        }
    )
}
