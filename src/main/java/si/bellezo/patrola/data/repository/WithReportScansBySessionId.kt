/*
 * Copies the admin dashboard, replacing its report scans grouped by session id.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.NfcScanEntity

internal fun AdminDashboard.withReportScansBySessionId(
    reportScansBySessionId: Map<Long, List<NfcScanEntity>>,
) = copy(reportScansBySessionId = reportScansBySessionId)
