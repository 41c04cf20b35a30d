/*
 * Exposes a nullable GpsLocationSample flow over a nullable GpsTrackPointEntity flow.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.local.GpsTrackPointEntity

class LatestGpsSampleFlow(
    private val upstream: Flow<GpsTrackPointEntity?>,
) : Flow<GpsLocationSample?> {
    override suspend fun collect(collector: FlowCollector<GpsLocationSample?>) {
        // Suspends until upstream completes, and LatestGpsSampleCollector gets each upstream
        // value, null ones included.
        upstream.collect(LatestGpsSampleCollector(collector))
    }
}
