/*
 * Forwards a session's latest GPS sample, wrapped by LatestGpsSampleFlow, into the collector, or a
 * single null when there is no session.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import si.bellezo.patrola.data.local.PatrolSessionEntity

internal suspend inline fun PatrolRepository.transformLatestPoint(
    session: PatrolSessionEntity?,
    emit: FlowCollector<GpsLocationSample?>
) {
    emit.emitAll(
        if (session == null) {
            // With no session, the collector gets one null.
            flowOf(null)
        } else {
            gpsTrackPointDao.observeLatestPointForSession(session.patrolSessionId)
                .let(::LatestGpsSampleFlow)
        }
    )
}
