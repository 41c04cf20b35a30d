/*
 * Plain data holder with a checkpoint's identity, placement, GPS and status fields, plus its
 * position in an order.
 */
package si.bellezo.patrola.data.local

/**
 * requiredOrder is null when no position is set; confirmedOnWeb and damageProposed default to
 * false.
 */
data class OrderedCheckpointDetails(
    val checkpointId: Long,
    val name: String,
    val tagUid: String,
    val locationLabel: String,
    val placementType: NfcPlacementType,
    val floorNumber: String?,
    val description: String?,
    val assignedUserId: Long?,
    val gpsLatitude: Double?,
    val gpsLongitude: Double?,
    val gpsAccuracyMeters: Float?,
    val mandatory: Boolean,
    val broken: Boolean,
    val syncStatus: String,
    val requiredOrder: Int?,
    val confirmedOnWeb: Boolean = false,
    val damageProposed: Boolean = false
)
