/*
 * Forwards a session's point count into the collector: the DAO's point lists pass
 * distinctUntilChanged, then GpsPointCountFlow, while no session gives a single 0.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import si.bellezo.patrola.data.local.PatrolSessionEntity

internal suspend inline fun PatrolRepository.transformPointCount(
    session: PatrolSessionEntity?,
    emit: FlowCollector<Int>
) {
    emit.emitAll(
        if (session == null) {
            flowOf(0)
        } else {
            // Equal consecutive point lists are dropped first, so GpsPointCountFlow gets no
            // back-to-back repeat.
            gpsTrackPointDao.observePointsForSession(session.patrolSessionId)
                .distinctUntilChanged()
                .let(::GpsPointCountFlow)
        }
    )
}
