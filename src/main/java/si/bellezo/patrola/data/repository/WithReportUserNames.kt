/*
 * Returns copy with the session-to-user-name map replaced, not merged.
 */
package si.bellezo.patrola.data.repository

internal fun AdminDashboard.withReportUserNames(reportUserNamesBySessionId: Map<Long, String>): AdminDashboard {
    return copy(reportUserNamesBySessionId = reportUserNamesBySessionId)
}
