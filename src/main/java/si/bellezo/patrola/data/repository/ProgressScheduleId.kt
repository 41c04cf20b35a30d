/*
 * Picks the schedule id used for progress: the active session's scheduleId wins, else the active
 * schedule's; a session with a null scheduleId also falls back.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity

internal class ProgressScheduleId {
    suspend operator fun invoke(
        activeSchedule: PatrolScheduleEntity?,
        activeSession: PatrolSessionEntity?,
    ): Long? = activeSession?.scheduleId ?: activeSchedule?.scheduleId
}
