/*
 * Describes a patrol window as a start minute within the day plus a length in minutes.
 */
package si.bellezo.patrola.data.repository

data class NewPatrolTimeWindow(
    val kind: PatrolScheduleKind,
    val startMinuteOfDay: Int,
    val durationMinutes: Int
)
