/*
 * Holds one checkpoint as an immutable value for an admin screen, pairing raw data such as the id,
 * tag, placement enum and coordinates with preformatted label strings.
 */
package si.bellezo.patrola.ui.patrol

import si.bellezo.patrola.data.local.NfcPlacementType

data class AdminCheckpointUiModel(
    val id: Long,
    val tagUid: String,
    val name: String,
    val location: String,
    val placementType: NfcPlacementType,
    val floorNumber: String,
    val placement: String,
    val description: String,
    val assignedUserId: Long?,
    val assignedUserLabel: String,
    val gpsLatitude: Double?,
    val gpsLongitude: Double?,
    val gpsAccuracyMeters: Float?,
    val gpsLabel: String,
    val mandatory: Boolean,
    val broken: Boolean,
    val syncStatus: String,
    val syncStatusLabel: String,
    val orderLabel: String,
    val confirmedOnWeb: Boolean = false,
    val damageProposed: Boolean = false
)
