package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.repository.CheckpointUpdate
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.data.repository.NewCheckpoint
import si.bellezo.patrola.data.repository.PatrolRepository

class PatrolViewModel(
    private val repository: PatrolRepository,
) : ViewModel() {
    private val checkpointScans = CheckpointScanGate()
    private val adminFormState = MutableStateFlow(AdminUiState())

    /**
     * Eagerly keeps this flow collecting from creation, so the enterpriseSiteSynced reads in the
     * action methods work without any UI subscriber. The flag is true whenever the repository
     * holds a non-null site.
     */
    private val adminUiState: StateFlow<AdminUiState> = combine(adminFormState, repository.enterpriseSite) { form, enterpriseSite ->
        form.copy(
            enterpriseSiteSynced = enterpriseSite != null,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = AdminUiState(),
    )

    fun addCheckpoint() {
        val state = adminFormState.value
        if (state.checkpointSaving || state.checkpointWizardStep != CheckpointWizardStep.REVIEW || state.waitingForCheckpointNfcScan) return

        val location = state.checkpointLocation.trim()
        val name = state.checkpointName.trim()
        if (!adminUiState.value.enterpriseSiteSynced) {
            adminFormState.value = state.copy(
                checkpointStatus = "Sync this phone from web before adding Patrol NFC.",
            )
            return
        }
        checkpointDetailsError(adminUiState.value)?.let { message ->
            adminFormState.value = state.copy(checkpointStatus = message)
            return
        }
        if (state.tagUid.isBlank() || name.isBlank() || location.isBlank()) {
            adminFormState.value = state.copy(checkpointStatus = "NFC tag, NFC name, and site are required before submitting the scan.")
            return
        }
        if (!state.placementTypeSelected) {
            adminFormState.value = state.copy(checkpointStatus = "Choose Indoor or Outdoor before confirming Patrol NFC.")
            return
        }
        // A blank level counts as ground floor; anything unparsable or out of range is rejected.
        if (state.placementType == NfcPlacementType.INDOOR && state.floorNumber.trim().ifBlank { "0" }.toIntOrNull()?.let { it !in -10..50 } != false) {
            adminFormState.value = state.copy(checkpointStatus = "Indoor Patrol NFC checkpoints require a level from -10 to 50.")
            return
        }

        // Setting checkpointSaving before the launch makes a second tap return at the first guard,
        // so only one save runs at a time.
        adminFormState.value = state.copy(
            checkpointSaving = true,
            checkpointStatus = null,
        )
        viewModelScope.launch {
            val savedCheckpoint = runCatching {
                val editingCheckpointId = state.editingCheckpointId
                // A tag already bound to another checkpoint yields false without saving.
                if (!repository.isNfcTagAvailableForCheckpoint(state.tagUid, editingCheckpointId)) {
                    false
                } else if (editingCheckpointId == null) {
                    repository.addCheckpoint(
                        NewCheckpoint(
                            tagUid = state.tagUid,
                            name = name,
                            location = location,
                            placementType = state.placementType,
                            floorNumber = state.floorNumber.trim().ifBlank { "0" },
                            description = state.checkpointDescription,
                            assignedUserId = state.checkpointAssignedUserId,
                            gpsLatitude = state.checkpointGpsLatitude,
                            gpsLongitude = state.checkpointGpsLongitude,
                            gpsAccuracyMeters = state.checkpointGpsAccuracyMeters,
                            autoGpsUnavailable = false,
                            broken = state.checkpointBroken,
                            correctedPosition = state.checkpointCorrectedPosition,
                        ),
                    )
                } else {
                    repository.updateCheckpoint(
                        CheckpointUpdate(
                            id = editingCheckpointId,
                            tagUid = state.tagUid,
                            name = name,
                            location = location,
                            placementType = state.placementType,
                            floorNumber = state.floorNumber.trim().ifBlank { "0" },
                            description = state.checkpointDescription,
                            assignedUserId = state.checkpointAssignedUserId,
                            gpsLatitude = state.checkpointGpsLatitude,
                            gpsLongitude = state.checkpointGpsLongitude,
                            gpsAccuracyMeters = state.checkpointGpsAccuracyMeters,
                            autoGpsUnavailable = false,
                            broken = state.checkpointBroken,
                            correctedPosition = state.checkpointCorrectedPosition,
                        ),
                    )
                }
            }.getOrElse { error -> error }
            // The result is a Boolean from the repository or the Throwable caught by getOrElse.
            // Only true counts as saved. Any false is reported as a tag already in use, and any
            // exception gets the generic retry message with the form fields left untouched.
            adminFormState.value = if (savedCheckpoint is Boolean && savedCheckpoint) {
                // This copies from the current form value, not the captured state, so changes made
                // while the save was running are kept.
                adminFormState.value.copy(
                    checkpointSaving = false,
                    checkpointWizardStep = CheckpointWizardStep.SAVED,
                    checkpointWaitingForScan = false,
                    checkpointStatus = null,
                )
            } else {
                adminFormState.value.copy(
                    checkpointSaving = false,
                    checkpointStatus = when (savedCheckpoint) {
                        is Boolean -> "Patrol NFC tag is already used. Scan a different Patrol NFC tag."
                        else -> "Checkpoint could not be saved. Your details are kept. Try again."
                    },
                )
            }
        }
    }

    fun captureAdminNfcTag(tagUid: String, gpsSample: GpsLocationSample?, onCheckpointNfcNeedsGpsCapture: () -> Unit = {}) {
        val form = adminFormState.value
        // The request id is read before the coroutine starts, so a scan delivered after
        // requestCheckpointNfcScan has started a newer request fails isCurrent and is dropped.
        val scanRequestId = checkpointScans.currentRequest
        viewModelScope.launch {
            val checkpointScan = form.checkpointWaitingForScan || form.checkpointEditorVisible
            // Checkpoint scans are accepted only for a positive request id, which requires an
            // earlier call to requestCheckpointNfcScan.
            if (checkpointScan && scanRequestId <= 0) return@launch
            if (form.waitingForCheckpointNfcScan || !checkpointScans.isCurrent(scanRequestId)) return@launch
            if (checkpointScan && !adminUiState.value.enterpriseSiteSynced) {
                adminFormState.value = form.copy(
                    checkpointWaitingForScan = false,
                    checkpointStatus = "Sync this phone from web before scanning Patrol NFC.",
                )
                return@launch
            }
            // A sample without accuracy still triggers the capture callback, but its latitude and
            // longitude are used if present. Each missing field falls back to the form's earlier
            // value.
            if (checkpointScan && gpsSample?.accuracyMeters == null) {
                onCheckpointNfcNeedsGpsCapture()
            }
            val checkpointGpsLatitude = gpsSample?.latitude ?: form.checkpointGpsLatitude
            val checkpointGpsLongitude = gpsSample?.longitude ?: form.checkpointGpsLongitude
            val checkpointGpsAccuracyMeters = gpsSample?.accuracyMeters ?: form.checkpointGpsAccuracyMeters
            // These checks run again because the form and the active request may have changed
            // since the snapshot taken at the start.
            if (!checkpointScans.isCurrent(scanRequestId)) return@launch
            val releasedState = adminFormState.value
            val stillCheckpointScan = releasedState.checkpointWaitingForScan || releasedState.checkpointEditorVisible
            if (!stillCheckpointScan || releasedState.waitingForCheckpointNfcScan) return@launch
            adminFormState.value = releasedState.copy(
                tagUid = tagUid.ifBlank { releasedState.tagUid },
                checkpointGpsLatitude = checkpointGpsLatitude,
                checkpointGpsLongitude = checkpointGpsLongitude,
                checkpointGpsAccuracyMeters = checkpointGpsAccuracyMeters,
            )
        }
    }

    fun requestCheckpointNfcScan() {
        val state = adminFormState.value
        // A new scan cannot start while a save is in flight or after the checkpoint is saved.
        if (state.checkpointSaving || state.checkpointWizardStep == CheckpointWizardStep.SAVED) return
        if (!adminUiState.value.enterpriseSiteSynced) {
            adminFormState.value = state.copy(
                checkpointStatus = "Sync this phone from web before scanning Patrol NFC.",
            )
            return
        }
        // Starting a new request makes any pending scan stale. Clearing tagUid means the review
        // step needs a fresh tag from this request.
        checkpointScans.start()
        adminFormState.value = adminFormState.value.copy(
            checkpointWizardStep = CheckpointWizardStep.SCAN,
            tagUid = "",
            checkpointWaitingForScan = true,
            checkpointStatus = null,
        )
    }
}
