/*
 * Forwards a session's GPS samples into the collector, built by GpsSamplesFlow from the DAO's
 * point lists, or a single empty list when no session is given.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import si.bellezo.patrola.data.local.PatrolSessionEntity

internal suspend inline fun PatrolRepository.transformPointList(
    session: PatrolSessionEntity?,
    emit: FlowCollector<List<GpsLocationSample>>
) {
    emit.emitAll(
        if (session == null) {
            // Without a session the collector gets exactly one empty list, and emitAll returns
            // right after it.
            flowOf(emptyList())
        } else {
            // distinctUntilChanged skips equal consecutive point lists, so GpsSamplesFlow does
            // not rebuild them needlessly.
            gpsTrackPointDao.observePointsForSession(session.patrolSessionId)
                .distinctUntilChanged()
                .let(::GpsSamplesFlow)
        }
    )
}
