package si.bellezo.patrola.ui.patrol

import si.bellezo.patrola.data.local.NfcPlacementType

/**
 * One checkpoint row of the patrol checklist; isNfcLogged tells whether it was scanned in this
 * patrol.
 */
data class CheckpointUiModel(
    val checkpointId: Long,
    val name: String,
    val locationLabel: String,
    val placementLabel: String,
    val requiredOrderLabel: String,
    val floorNumber: String?,
    val placementType: NfcPlacementType,
    val floorHintLabel: String?,
    val latitude: Double?,
    val longitude: Double?,
    val gpsAccuracyMeters: Float?,
    val isScanned: Boolean,
    val isBroken: Boolean,
    val isNfcLogged: Boolean
)
