/*
 * Turns a flow of GpsTrackPointEntity lists into a flow of GpsLocationSample lists.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.local.GpsTrackPointEntity

class GpsSamplesFlow(
    private val upstream: Flow<List<GpsTrackPointEntity>>,
) : Flow<List<GpsLocationSample>> {
    override suspend fun collect(collector: FlowCollector<List<GpsLocationSample>>) {
        // Each collect subscribes to upstream anew, and GpsSamplesCollector receives every
        // upstream emission.
        upstream.collect(GpsSamplesCollector(collector))
    }
}
