/*
 * Holds one checkpoint's display and location fields together with its requiredOrder in a
 * schedule; floor, description and GPS values may be null.
 */
package si.bellezo.patrola.data.local

data class ScheduleCheckpointDetails(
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
)
