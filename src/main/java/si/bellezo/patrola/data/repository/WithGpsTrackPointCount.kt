/*
 * Copies the dashboard, replacing only its GPS track point count.
 */
package si.bellezo.patrola.data.repository

internal fun PatrolDashboard.withGpsTrackPointCount(gpsTrackPointCount: Int): PatrolDashboard =
    copy(gpsTrackPointCount = gpsTrackPointCount)
