/*
 * Returns a copy of the dashboard with latestSession set to the given session; passing null
 * replaces any earlier session with null.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.PatrolSessionEntity

internal class ObserveDashboardWithLatestSession {
    suspend operator fun invoke(
        dashboard: PatrolDashboard,
        latestSession: PatrolSessionEntity?,
    ): PatrolDashboard {
        return dashboard.copy(
            latestSession = latestSession,
        )
    }
}
