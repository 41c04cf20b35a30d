package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.local.GpsTrackPointEntity

class GpsSamplesCollector<T>(
    private val downstream: FlowCollector<List<GpsLocationSample>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast checks only that value is a List; a wrong element type fails inside map.
        @Suppress("UNCHECKED_CAST")
        val list = value as List<GpsTrackPointEntity>
        downstream.emit(list.map { it.toGpsLocationSample() })
    }
}
