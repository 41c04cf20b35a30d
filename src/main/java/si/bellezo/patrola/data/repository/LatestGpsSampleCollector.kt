package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.local.GpsTrackPointEntity

class LatestGpsSampleCollector<T>(
    private val downstream: FlowCollector<GpsLocationSample?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val entity = value as GpsTrackPointEntity?
        downstream.emit(entity?.toGpsLocationSample())
    }
}
