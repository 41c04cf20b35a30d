/*
 * Converts each nullable track point into a location sample; a null point is passed downstream as
 * null.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.local.GpsTrackPointEntity

class LatestGpsSampleCollector(
    private val downstream: FlowCollector<GpsLocationSample?>,
) : FlowCollector<GpsTrackPointEntity?> {
    override suspend fun emit(value: GpsTrackPointEntity?) {
        downstream.emit(value?.toGpsLocationSample())
    }
}
