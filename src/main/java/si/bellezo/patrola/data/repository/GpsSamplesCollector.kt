/*
 * Converts every list of stored track points into location samples before passing it on; order and
 * length are kept.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.local.GpsTrackPointEntity

class GpsSamplesCollector(
    private val downstream: FlowCollector<List<GpsLocationSample>>,
) : FlowCollector<List<GpsTrackPointEntity>> {
    override suspend fun emit(value: List<GpsTrackPointEntity>) {
        downstream.emit(value.map { it.toGpsLocationSample() })
    }
}
