/*
 * Exposes an Int flow over a flow of lists of any element type.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GpsPointCountFlow(
    private val upstream: Flow<List<*>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // GpsPointCountCollector receives each upstream list in order.
        upstream.collect(GpsPointCountCollector(collector))
    }
}
