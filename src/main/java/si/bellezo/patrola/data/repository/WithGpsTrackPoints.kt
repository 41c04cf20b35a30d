/*
 * Copies the dashboard, replacing only its list of GPS track points.
 */
package si.bellezo.patrola.data.repository

internal fun PatrolDashboard.withGpsTrackPoints(gpsTrackPoints: List<GpsLocationSample>): PatrolDashboard =
    copy(gpsTrackPoints = gpsTrackPoints)
