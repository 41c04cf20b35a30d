/*
 * Copies the dashboard, keeping at most the first 50 issue reports.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.IssueReportEntity

internal fun PatrolDashboard.withIssueReports(issueReports: List<IssueReportEntity>): PatrolDashboard =
    copy(issueReports = issueReports.take(50))
