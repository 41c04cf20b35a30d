/*
 * Emits the current time in milliseconds at once, then every 30 seconds, looping until the
 * collecting coroutine is cancelled.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ClockFlow {
    suspend operator fun invoke(collector: FlowCollector<Long>) {
        while (true) {
            collector.emit(System.currentTimeMillis())
            delay(30_000L)
        }
    }
}
