/*
 * Copies the dashboard with a next reminder start time, which may be null.
 */
package si.bellezo.patrola.data.repository

internal fun PatrolDashboard.withNextStart(nextStart: Long?): PatrolDashboard = copy(nextReminderStartAt = nextStart)
