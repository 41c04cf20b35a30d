/*
 * Copies the admin dashboard, replacing only its list of report sessions.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.PatrolSessionEntity

internal fun AdminDashboard.withReportSessions(
    reportSessions: List<PatrolSessionEntity>,
) = copy(reportSessions = reportSessions)
