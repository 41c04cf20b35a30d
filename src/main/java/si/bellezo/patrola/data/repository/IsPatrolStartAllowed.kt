/*
 * Delegates the start check to patrolStartAllowed with restricted forced true, converting holiday
 * dates to a set first.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.patrolStartAllowed

internal fun isPatrolStartAllowed(
    schedules: List<PatrolScheduleEntity>,
    holidayDates: List<String>,
    now: Long
): Boolean = patrolStartAllowed(
    restricted = true,
    schedules = schedules,
    holidays = holidayDates.toSet(),
    now = now
)
