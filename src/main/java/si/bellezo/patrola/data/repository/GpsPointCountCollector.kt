package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector

class GpsPointCountCollector<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-list value throws ClassCastException; an empty list emits 0.
        val integer = (value as List<*>).size
        downstream.emit(integer)
    }
}
