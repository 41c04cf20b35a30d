package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.GpsTrackPointEntity
import si.bellezo.patrola.data.local.NfcPlacementType

internal fun GpsTrackPointEntity.toGpsLocationSample(): GpsLocationSample = GpsLocationSample(
    latitude = latitude,
    longitude = longitude,
    accuracyMeters = accuracyMeters,
    speedMetersPerSecond = speedMetersPerSecond,
    provider = provider,
    recordedAtEpochMillis = recordedAtEpochMillis,
)

/**
 * Distance in metres from this track point to the sample.
 */
internal fun GpsTrackPointEntity.distanceTo(sample: GpsLocationSample): Double =
    positionDistanceMeters(latitude, longitude, sample.latitude, sample.longitude)

/**
 * Distance in metres from the sample to the given position.
 */
internal fun distanceTo(sample: GpsLocationSample, latitude: Double, longitude: Double): Double =
    positionDistanceMeters(sample.latitude, sample.longitude, latitude, longitude)

/**
 * Weakest phone accuracy a scan's GPS check accepts: 40 m outdoors (the limit a track point
 * needs), 20 m indoors (the limit of the indoor check).
 */
internal fun gpsHardCapMeters(placementType: NfcPlacementType): Int = when (placementType) {
    NfcPlacementType.OUTDOOR -> 40
    NfcPlacementType.INDOOR -> 20
}

/**
 * Allowed distance between scan and checkpoint: both fixes' accuracy (unknown counts as 0) plus
 * the placement's buffer, e.g. outdoors 5 m + 8 m + 7 m = 20 m.
 */
internal fun dynamicNfcRadiusMeters(
    placementType: NfcPlacementType,
    checkpointAccuracyMeters: Float?,
    deviceAccuracyMeters: Float?,
    outdoorBufferMeters: Int = 7,
    indoorBufferMeters: Int = 15,
): Double {
    val bufferMeters = if (placementType == NfcPlacementType.INDOOR) indoorBufferMeters else outdoorBufferMeters
    return (checkpointAccuracyMeters ?: 0f).toDouble() + (deviceAccuracyMeters ?: 0f).toDouble() + bufferMeters
}
