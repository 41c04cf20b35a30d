/*
 * Copies the admin dashboard, replacing only its latest-session checkpoint statuses.
 */
package si.bellezo.patrola.data.repository

internal fun AdminDashboard.withLatestSessionCheckpoints(
    latestSessionCheckpoints: List<ReportCheckpointStatus>,
) = copy(latestSessionCheckpoints = latestSessionCheckpoints)
