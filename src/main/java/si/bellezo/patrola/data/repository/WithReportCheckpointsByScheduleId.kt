/*
 * Copies the admin dashboard, replacing its report checkpoint map, which is keyed by schedule id,
 * with the given map.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.ReportScheduleCheckpointDetails

internal fun AdminDashboard.withReportCheckpointsByScheduleId(
    reportCheckpointsByScheduleId: Map<Long, List<ReportScheduleCheckpointDetails>>,
) = copy(reportCheckpointsByScheduleId = reportCheckpointsByScheduleId)
