/*
 * Copies the admin dashboard, replacing its report issues, which are grouped by session id.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.IssueReportEntity

internal fun AdminDashboard.withReportIssuesBySessionId(
    reportIssuesBySessionId: Map<Long, List<IssueReportEntity>>,
) = copy(reportIssuesBySessionId = reportIssuesBySessionId)
