/*
 * Carries the input for creating a checkpoint bound to an NFC tag UID, as an immutable value.
 */
package si.bellezo.patrola.data.repository

import kotlin.Pair
import si.bellezo.patrola.data.local.NfcPlacementType

/**
 * Only correctedPosition has a default (null), so callers must pass every other field explicitly,
 * even the nullable ones.
 */
data class NewCheckpoint(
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
    val correctedPosition: Pair<Double, Double>? = null
)
