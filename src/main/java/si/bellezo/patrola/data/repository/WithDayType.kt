/*
 * Copies the dashboard with a day type derived from the holiday dates.
 */
package si.bellezo.patrola.data.repository

internal fun PatrolDashboard.withDayType(holidayDates: List<String>): PatrolDashboard =
    copy(patrolDayType = holidayDates.toSet().currentPatrolDayType())
