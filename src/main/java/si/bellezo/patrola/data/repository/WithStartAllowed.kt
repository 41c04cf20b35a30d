/*
 * If the settings don't restrict starts to the schedule, starting is allowed whatever `allowed`
 * says.
 */
package si.bellezo.patrola.data.repository

internal fun PatrolDashboard.withStartAllowed(allowed: Boolean): PatrolDashboard =
    copy(scheduleAllowsStart = !this.settings.restrictStartToSchedule || allowed)
