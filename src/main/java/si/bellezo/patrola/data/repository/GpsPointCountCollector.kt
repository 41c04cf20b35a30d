/*
 * Reduces each upstream list to its size and emits that count downstream, one per list.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector

class GpsPointCountCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        // An empty list emits 0.
        downstream.emit(value.size)
    }
}
