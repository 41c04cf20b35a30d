/*
 * Sealed outcome of recording a GPS point; a when expression over it must cover all three cases.
 */
package si.bellezo.patrola.data.repository

sealed interface GpsTrackResult {
    data class Recorded(
        val pointCount: Int,
        val totalDistanceMeters: Double,
    ) : GpsTrackResult

    data object NoActivePatrol : GpsTrackResult

    data class PoorAccuracy(
        val accuracyMeters: Float,
        val maxAllowedMeters: Int,
    ) : GpsTrackResult
}
