/*
 * One GPS fix with coordinates, epoch-millisecond timestamp and optional accuracy, speed and
 * provider.
 */
package si.bellezo.patrola.data.repository

data class GpsLocationSample(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val speedMetersPerSecond: Float?,
    val provider: String?,
    val recordedAtEpochMillis: Long,
)
