/*
 * Sets the dashboard's last-patrol display fields from the session that lastDisplayPatrol picks
 * out of the recent sessions and scans. Its input pair matches what ObserveDashboardWithSessions
 * returns.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.NfcScanEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity
import si.bellezo.patrola.data.local.PatrolSessionStatus

internal class ObserveDashboardStatus {
    suspend operator fun invoke(
        base: Pair<PatrolDashboard, List<PatrolSessionEntity>>,
        recentScans: List<NfcScanEntity>,
    ): PatrolDashboard {
        val (dashboard, recentSessions) = base
        val lastDisplayPatrol = recentSessions.lastDisplayPatrol(recentScans)
        // The early flag is true only for a COMPLETED session that started early; with no session
        // the status becomes null and the flag false.
        return dashboard.copy(
            displayLastPatrolStatus = lastDisplayPatrol?.status,
            displayLastPatrolEarly = lastDisplayPatrol?.startedEarly == true &&
                lastDisplayPatrol.status == PatrolSessionStatus.COMPLETED,
        )
    }
}
