package si.bellezo.patrola.data.repository

/**
 * With restrictStartToSchedule off, start is allowed whatever the schedule check returned.
 */
private fun PatrolDashboard.withStartAllowed(allowed: Boolean): PatrolDashboard =
    copy(startAllowed = !this.settings.restrictStartToSchedule || allowed)
