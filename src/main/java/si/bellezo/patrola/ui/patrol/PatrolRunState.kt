/*
 * A patrol run is idle, active with its session id and start label, or finished with a status and
 * summary.
 */
package si.bellezo.patrola.ui.patrol

import si.bellezo.patrola.data.local.PatrolSessionStatus

sealed interface PatrolRunState {
    data object Idle : PatrolRunState
    data class Active(val sessionId: Long, val startedAtLabel: String) : PatrolRunState
    data class Finished(
        val status: PatrolSessionStatus,
        val summary: String
    ) : PatrolRunState
}
