/*
 * Pairs the dashboard with the recent sessions unchanged, so ObserveDashboardStatus can later work
 * out the last-patrol display from both.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.PatrolSessionEntity

internal class ObserveDashboardWithSessions {
    suspend operator fun invoke(
        dashboard: PatrolDashboard,
        recentSessions: List<PatrolSessionEntity>,
    ): Pair<PatrolDashboard, List<PatrolSessionEntity>> = dashboard to recentSessions
}
