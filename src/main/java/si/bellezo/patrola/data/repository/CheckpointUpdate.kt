/*
 * Carries the edited fields of one checkpoint for an update request. The raw GPS fix and accuracy
 * are kept separate from an optional map-corrected position, which defaults to absent.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.NfcPlacementType

data class CheckpointUpdate(
    val checkpointId: Long,
    val tagUid: String,
    val name: String,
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
    /** Optional corrected position as latitude to longitude. */
    val correctedPosition: Pair<Double, Double>? = null
)
