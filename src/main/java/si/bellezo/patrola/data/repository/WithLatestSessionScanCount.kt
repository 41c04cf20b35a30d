/*
 * Copies the dashboard keeping only the scan list's size, so three scans store 3.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.NfcScanEntity

internal fun AdminDashboard.withLatestSessionScanCount(
    latestSessionScans: List<NfcScanEntity>,
) = copy(latestSessionScanCount = latestSessionScans.size)
