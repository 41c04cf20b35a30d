package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.local.GpsTrackPointEntity

class DashboardLambda12Flow(
    private val upstream: Flow<GpsTrackPointEntity?>,
) : Flow<GpsLocationSample?> {
    override suspend fun collect(collector: FlowCollector<GpsLocationSample?>) {
        // Every upstream value, including null, is forwarded exactly once in arrival order.
        upstream.collect(DashboardLambda12Collector(collector))
    }
}
