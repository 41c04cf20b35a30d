/*
 * Immutable value combining a checkpoint's placement type, location, optional floor and GPS fix
 * with its required order and mandatory, broken and scanned flags.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.NfcPlacementType

/**
 * Latitude, longitude and accuracy are each nullable on their own, so one being set does not
 * guarantee the others are.
 */
data class ScheduleCheckpointProgress(
    val checkpointId: Long,
    val name: String,
    val locationLabel: String,
    val placementType: NfcPlacementType,
    val floorNumber: String?,
    val description: String?,
    val requiredOrder: Int,
    val gpsLatitude: Double?,
    val gpsLongitude: Double?,
    val gpsAccuracyMeters: Float?,
    val mandatory: Boolean,
    val broken: Boolean,
    val isScanned: Boolean,
)
