package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.repository.PatrolRepository

class PatrolViewModel(
    private val repository: PatrolRepository
) : ViewModel() {

    private val adminFormState = MutableStateFlow(AdminUiState())

    private val checkpointScans = CheckpointScanGate()

    fun requestEnterpriseCheckpointNfcPairing(checkpointId: Long, scanLocation: String) {
        // A save in progress blocks this request, so the form can't be overwritten mid-save.
        if (adminFormState.value.checkpointSaving) return
        // An id not in the loaded checkpoints makes this a no-op.
        val checkpoint = adminUiState.value.checkpoints.firstOrNull { it.id == checkpointId } ?: return
        // A blank or whitespace-only scanLocation falls back to the stored location, so "  " keeps
        // checkpoint.location.
        val title = scanLocation.trim().ifBlank { checkpoint.location }
        // The scan gate is started before the form opens on the scan step; editCheckpoint and
        // cancelCheckpointEdit cancel it.
        checkpointScans.start()
        // Opens the wizard on the scan step so the tag can be paired to the existing checkpoint.
        adminFormState.value = adminFormState.value.copy(
            editingCheckpointId = checkpoint.id,
            pairingStep = CheckpointWizardStep.SCAN,
            nfcPairingUid = "",
            nfcCheckpointName = checkpoint.name,
            nfcCheckpointLocation = title,
            nfcCheckpointPlacementType = checkpoint.placementType,
            showAddCheckpointPanel = true,
            floorNumber = checkpoint.floorNumber.ifBlank { "0" },
            nfcCheckpointDescription = checkpoint.description,
            nfcCheckpointAssignedUserId = checkpoint.assignedUserId,
            nfcCheckpointLatitude = checkpoint.gpsLatitude,
            nfcCheckpointLongitude = checkpoint.gpsLongitude,
            nfcCheckpointLocationStatus = null,
            nfcCheckpointLocationAccuracyMeters = checkpoint.gpsAccuracyMeters,
            isFetchingLocation = false,
            nfcCheckpointBroken = checkpoint.broken,
            showNfcPrompt = true,
            nfcPairingScanned = false,
            adminMessage = null,
        )
    }

    /**
     * Read-only view of adminFormState, so reads here see the value just written there.
     */
    private val adminUiState: StateFlow<AdminUiState> = adminFormState.asStateFlow()

    fun moveCheckpoint(checkpointId: Long, direction: Int) {
        // The repository result is not checked, and no admin message is set for this move.
        viewModelScope.launch {
            repository.moveCheckpointOrder(checkpointId, direction)
        }
    }

    fun moveCheckpointToIndex(checkpointId: Long, targetIndex: Int) {
        viewModelScope.launch {
            repository.moveCheckpointToIndex(checkpointId, targetIndex)
        }
    }

    fun editCheckpoint(checkpointId: Long) {
        if (adminFormState.value.checkpointSaving) return
        val checkpoint = adminUiState.value.checkpoints.firstOrNull { it.id == checkpointId } ?: return
        // In Enterprise mode a web-confirmed checkpoint only gets a message; the form and scan
        // gate stay as they were.
        if (checkpoint.confirmedOnWeb && adminUiState.value.appMode == "Enterprise") {
            adminFormState.value = adminFormState.value.copy(
                adminMessage = "Confirmed NFC checkpoints can only be edited on the web.",
            )
            return
        }
        // Any pending scan is cancelled because this path opens the details step with the stored
        // tagUid already filled in.
        checkpointScans.cancel()
        adminFormState.value = adminFormState.value.copy(
            editingCheckpointId = checkpoint.id,
            checkpointSaving = false,
            pairingStep = CheckpointWizardStep.DETAILS,
            nfcPairingUid = checkpoint.tagUid,
            nfcCheckpointName = checkpoint.name,
            nfcCheckpointLocation = checkpoint.location,
            nfcCheckpointPlacementType = checkpoint.placementType,
            showAddCheckpointPanel = true,
            floorNumber = checkpoint.floorNumber.ifBlank { "0" },
            nfcCheckpointDescription = checkpoint.description,
            nfcCheckpointAssignedUserId = checkpoint.assignedUserId,
            nfcCheckpointLatitude = checkpoint.gpsLatitude,
            nfcCheckpointLongitude = checkpoint.gpsLongitude,
            nfcCheckpointLocationStatus = null,
            nfcCheckpointLocationAccuracyMeters = checkpoint.gpsAccuracyMeters,
            isFetchingLocation = false,
            nfcCheckpointBroken = checkpoint.broken,
            showNfcPrompt = false,
            nfcPairingScanned = false,
            adminMessage = null,
        )
    }

    fun cancelCheckpointEdit() {
        // Closing is blocked while saving, so the form stays until the save finishes.
        if (adminFormState.value.checkpointSaving) return
        checkpointScans.cancel()
        adminFormState.value = adminFormState.value.copy(
            editingCheckpointId = null,
            checkpointSaving = false,
            pairingStep = CheckpointWizardStep.DETAILS,
            nfcPairingUid = "",
            nfcCheckpointName = "",
            nfcCheckpointLocation = "",
            nfcCheckpointPlacementType = NfcPlacementType.OUTDOOR,
            showAddCheckpointPanel = false,
            floorNumber = "0",
            nfcCheckpointDescription = "",
            nfcCheckpointAssignedUserId = null,
            nfcCheckpointLatitude = null,
            nfcCheckpointLongitude = null,
            nfcCheckpointLocationStatus = null,
            nfcCheckpointLocationAccuracyMeters = null,
            isFetchingLocation = false,
            nfcCheckpointBroken = false,
            showNfcPrompt = false,
            nfcPairingScanned = false,
            adminMessage = null,
        )
    }

    fun deleteCheckpoint(checkpointId: Long) {
        viewModelScope.launch {
            // A thrown exception counts as a failed delete and shows the failure message.
            val deleted = runCatching { repository.deleteCheckpoint(checkpointId) }.getOrDefault(false)
            val current = adminFormState.value
            // State is read after the suspend call, so the check uses whatever checkpoint is being
            // edited once the delete returns.
            if (deleted && current.editingCheckpointId == checkpointId) {
                // The checkpoint being edited is gone, so the form is reset as well.
                adminFormState.value = current.copy(
                    editingCheckpointId = null,
                    nfcPairingUid = "",
                    nfcCheckpointName = "",
                    nfcCheckpointLocation = "",
                    nfcCheckpointPlacementType = NfcPlacementType.OUTDOOR,
                    showAddCheckpointPanel = false,
                    floorNumber = "0",
                    nfcCheckpointDescription = "",
                    nfcCheckpointAssignedUserId = null,
                    nfcCheckpointLatitude = null,
                    nfcCheckpointLongitude = null,
                    nfcCheckpointLocationStatus = null,
                    nfcCheckpointLocationAccuracyMeters = null,
                    isFetchingLocation = false,
                    nfcCheckpointBroken = false,
                    showNfcPrompt = false,
                    adminMessage = "Patrol NFC checkpoint deleted.",
                )
            } else {
                // When the delete fails or hits another checkpoint, only the message changes and
                // the open form is kept.
                adminFormState.value = current.copy(
                    adminMessage = if (deleted) "Patrol NFC checkpoint deleted." else "Patrol NFC checkpoint could not be deleted.",
                )
            }
        }
    }

    fun markCheckpointBroken(checkpointId: Long, missing: Boolean) {
        viewModelScope.launch {
            // A thrown exception counts as not saved, so the user sees the failure message.
            val saved = runCatching { repository.markCheckpointBroken(checkpointId, missing) }.getOrDefault(false)
            adminFormState.value = adminFormState.value.copy(
                adminMessage = if (saved) "NFC report queued for web sync." else "NFC report could not be saved.",
            )
        }
    }
}
