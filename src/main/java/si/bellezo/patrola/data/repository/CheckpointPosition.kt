/*
 * Validates, measures and applies checkpoint map positions. Coordinates are range-checked,
 * distances use the haversine formula on a spherical Earth, and corrections are copied onto a
 * CheckpointEntity. withDraftPosition delegates to withConfirmedPosition, which validates through
 * validCheckpointCoordinates and keeps the first captured GPS fix across later corrections.
 */
package si.bellezo.patrola.data.repository

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import si.bellezo.patrola.data.local.CheckpointEntity

internal fun validCheckpointCoordinates(latitude: Double, longitude: Double): Boolean {
    if (!latitude.isFinite() || !longitude.isFinite()) return false
    // Both bounds are inclusive, so 85.0 and -180.0 pass, while latitudes beyond ±85 fail.
    return latitude in -85.0..85.0 &&
        longitude in -180.0..180.0
}

internal fun positionDistanceMeters(
    lat1: Double,
    lon1: Double,
    lat2: Double,
    lon2: Double
): Double {
    val earthRadiusMeters = 6_371_000.0
    val deltaLatitude = Math.toRadians(lat2 - lat1)
    val deltaLongitude = Math.toRadians(lon2 - lon1)
    // For two equator points one degree apart, this term is about 7.6e-5, and the result is
    // roughly 111,195 m.
    val horizontal = sin(deltaLatitude / 2.0).pow(2) +
        cos(Math.toRadians(lat1)) *
        cos(Math.toRadians(lat2)) *
        sin(deltaLongitude / 2.0).pow(2)
    // Rounding can push the term slightly outside 0..1, where sqrt or asin would yield NaN.
    return earthRadiusMeters * 2.0 * asin(sqrt(horizontal.coerceIn(0.0, 1.0)))
}

internal fun CheckpointEntity.withConfirmedPosition(
    latitude: Double,
    longitude: Double,
    restore: Boolean,
    now: Long
): CheckpointEntity {
    // If nothing was captured yet, the current fix becomes the captured one. If both are null, an
    // IllegalStateException is thrown.
    val capturedLatitude = capturedGpsLatitude ?: gpsLatitude
        ?: error("Captured GPS is missing.")
    val capturedLongitude = capturedGpsLongitude ?: gpsLongitude
        ?: error("Captured GPS is missing.")
    // Restore moves back to the captured point and clears positionCorrectedAtEpochMillis.
    val targetLatitude = if (restore) capturedLatitude else latitude
    val targetLongitude = if (restore) capturedLongitude else longitude
    // Restore targets are validated too. Failure throws IllegalArgumentException.
    require(validCheckpointCoordinates(targetLatitude, targetLongitude)) {
        "Invalid map coordinates."
    }
    return copy(
        gpsLatitude = targetLatitude,
        gpsLongitude = targetLongitude,
        capturedGpsLatitude = capturedLatitude,
        capturedGpsLongitude = capturedLongitude,
        capturedGpsAccuracyMeters = capturedGpsAccuracyMeters ?: gpsAccuracyMeters,
        positionCorrectedAtEpochMillis = if (restore) null else now,
        updatedAtEpochMillis = now
    )
}

/**
 * A null position returns the entity unchanged. Otherwise this is a non-restore confirmation and
 * can throw the same exceptions.
 */
internal fun CheckpointEntity.withDraftPosition(
    position: Pair<Double, Double>?,
    now: Long
): CheckpointEntity = position?.let { (latitude, longitude) ->
    withConfirmedPosition(
        latitude = latitude,
        longitude = longitude,
        restore = false,
        now = now
    )
} ?: this
