package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.patrolStartAllowed

/**
 * Enforcement is always passed as true; withStartAllowed applies the restrictStartToSchedule
 * setting separately.
 */
private fun isPatrolStartAllowed(
    schedules: List<PatrolScheduleEntity>,
    holidayDates: List<String>,
    now: Long
): Boolean = patrolStartAllowed(
    scheduleEnforcementEnabled = true,
    schedules = schedules,
    holidayDates = holidayDates.toSet(),
    now = now
)
