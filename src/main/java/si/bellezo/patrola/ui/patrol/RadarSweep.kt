/*
 * Runs turn at least once, then repeats it while isSyncing returns true.
 */
package si.bellezo.patrola.ui.patrol

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal suspend fun completeRadarSweeps(
    isSyncing: () -> Boolean,
    turn: suspend () -> Unit
) {
    do {
        // Throws if the coroutine was cancelled, checked before each turn.
        coroutineContext.ensureActive()
        turn()
    } while (isSyncing())
}
