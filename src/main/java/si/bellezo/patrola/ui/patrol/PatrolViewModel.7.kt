package si.bellezo.patrola.ui.patrol

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.data.repository.NewFloorMap
import si.bellezo.patrola.data.repository.PatrolRepository
import si.bellezo.patrola.data.repository.validCheckpointCoordinates

/**
 * Holds the admin checkpoint wizard and floor map form state. Every update replaces the whole
 * state through copy.
 */
class PatrolViewModel(application: Application) : ViewModel() {
    private val repository = PatrolRepository(application)
    private val checkpointScans = CheckpointScanGate()

    private val adminFormState = MutableStateFlow(AdminUiState())

    /**
     * Read-only view of adminFormState, so reads here always see the same value.
     */
    private val adminUiState: StateFlow<AdminUiState> = adminFormState.asStateFlow()

    fun selectCheckpointPlacement(placementType: NfcPlacementType) {
        val state = adminFormState.value
        adminFormState.value = state.copy(
            checkpointPlacementType = placementType,
            checkpointPlacementTouched = true,
            uiMessage = null,
        )
    }

    fun setCheckpointWizardStep(step: CheckpointWizardStep) {
        val state = adminFormState.value
        // Steps are frozen while saving and once SAVED is reached. SAVED itself can never be
        // chosen here, so it is only reached some other way.
        if (state.checkpointSaving || state.checkpointWizardStep == CheckpointWizardStep.SAVED || step == CheckpointWizardStep.SAVED) {
            return
        }
        // Any move away from DETAILS, forward or back, first needs the details to pass validation.
        // On failure the error is shown and the step stays.
        if (step != CheckpointWizardStep.DETAILS) {
            val error = checkpointDetailsError(adminUiState.value)
            if (error != null) {
                adminFormState.value = state.copy(
                    uiMessage = error,
                )
                return
            }
        }
        // The review step needs a scanned tag and no scan still in progress.
        if (step == CheckpointWizardStep.REVIEW && (state.tagUid.isBlank() || state.waitingForCheckpointNfcScan)) {
            return
        }
        // A pending NFC scan and any wait for a map fix are dropped on every accepted step change,
        // so neither outlives the step that started it.
        checkpointScans.cancel()
        adminFormState.value = state.copy(
            checkpointWizardStep = step,
            checkpointWaitingForMapFix = false,
            uiMessage = null,
        )
    }

    fun updateCheckpointGps(sample: GpsLocationSample) {
        // A fresh GPS sample replaces the fix, so a manual correction made against the old fix is
        // discarded.
        adminFormState.value = adminFormState.value.copy(
            checkpointGpsLatitude = sample.latitude,
            checkpointGpsLongitude = sample.longitude,
            checkpointCorrectedPosition = null,
            checkpointAccuracyMeters = sample.accuracyMeters,
            uiMessage = null,
        )
    }

    fun correctCheckpointDraftPosition(latitude: Double, longitude: Double) {
        val state = adminFormState.value
        // Corrections apply only on REVIEW, when not saving, after a GPS fix exists, and with
        // valid coordinates. Otherwise the call does nothing.
        if (state.checkpointSaving || state.checkpointWizardStep != CheckpointWizardStep.REVIEW || state.checkpointGpsLatitude == null || state.checkpointGpsLongitude == null || !validCheckpointCoordinates(latitude, longitude)) return
        adminFormState.value = state.copy(
            checkpointCorrectedPosition = latitude to longitude,
        )
    }

    /**
     * The defaults read the current form, so a caller can pass just the field that changed.
     */
    fun updateFloorMapForm(name: String = adminFormState.value.floorMapName, floorNumber: String = adminFormState.value.floorMapFloorNumber) {
        adminFormState.value = adminFormState.value.copy(floorMapName = name, floorMapFloorNumber = floorNumber, uiMessage = null)
    }

    private fun blockEnterprisePhoneSetup(feature: String): Boolean {
        if (adminFormState.value.appMode != "Enterprise") return false
        adminFormState.value = adminFormState.value.copy(
            uiMessage = "$feature is managed in the web interface in GuardPatrola.",
        )
        return true
    }

    // Map setup on the phone is always blocked; the message tells the user why.
    private fun blockPhoneMapSetup(): Boolean {
        val state = adminFormState.value
        adminFormState.value = state.copy(
            uiMessage = "GuardPatrola uses MapLibre. Imported overlay layers are not available yet.",
        )
        return true
    }

    fun selectFloorMap(floorMapId: Long?) {
        adminFormState.value = adminFormState.value.copy(
            selectedFloorMapId = floorMapId,
            selectedCheckpointId = null,
            uiMessage = null,
        )
    }

    fun selectFloorMapCheckpoint(checkpointId: Long?) {
        adminFormState.value = adminFormState.value.copy(
            selectedCheckpointId = checkpointId,
            uiMessage = null,
        )
    }

    fun addFloorMapFromUri(contentUri: String, mimeType: String?) {
        if (blockPhoneMapSetup()) return
        val state = adminFormState.value
        viewModelScope.launch {
            val success = runCatching {
                repository.addFloorMap(
                    NewFloorMap(
                        name = state.floorMapName.ifBlank { "Site map" },
                        floorNumber = state.floorMapFloorNumber.ifBlank { "object" },
                        contentUri = contentUri,
                        mimeType = mimeType,
                    ),
                )
            }.getOrDefault(false)
            adminFormState.value = adminFormState.value.copy(
                floorMapName = if (success) "" else state.floorMapName,
                floorMapFloorNumber = if (success) "" else state.floorMapFloorNumber,
                uiMessage = if (success) "Map added." else "Map file is required.",
            )
        }
    }

    fun deleteFloorMap(floorMapId: Long) {
        if (blockPhoneMapSetup()) return
        viewModelScope.launch {
            val deleted = runCatching { repository.deleteFloorMap(floorMapId) }.getOrDefault(false)
            adminFormState.value = adminFormState.value.copy(
                selectedFloorMapId = if (adminFormState.value.selectedFloorMapId == floorMapId) null else adminFormState.value.selectedFloorMapId,
                uiMessage = if (deleted) "Map removed." else "Map could not be removed.",
            )
        }
    }

}
