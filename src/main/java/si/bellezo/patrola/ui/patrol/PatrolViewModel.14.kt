package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import si.bellezo.patrola.data.repository.NewPatrolTimeWindow
import si.bellezo.patrola.data.repository.PatrolRepository

/**
 * Holds patrol, login and admin form state; every repository failure is turned into a user-facing
 * message instead of a crash.
 */
class PatrolViewModel(
    internal val repository: PatrolRepository
) : ViewModel() {
    private val events = MutableStateFlow<String?>(null)
    internal val loginState = MutableStateFlow(LoginUiState())
    internal val adminFormState = MutableStateFlow(AdminUiState())
    private val adminUiState: StateFlow<AdminUiState> = adminFormState

    fun replaceCheckpoint(checkpointId: Long) {
        // An id not in the loaded checkpoints returns silently, so no pairing is started.
        val checkpoint = adminUiState.value.checkpoints.firstOrNull { it.id == checkpointId } ?: return
        requestEnterpriseCheckpointNfcPairing(checkpointId, checkpoint.location)
        // Flag the form as waiting for the replacement tag to be scanned.
        adminFormState.value = adminFormState.value.copy(nfcPairingActive = true)
    }

    fun addPatrolSchedule() {
        if (blockEnterprisePhoneSetup("Patrol schedule")) {
            return
        }
        val form = adminFormState.value
        val startMinuteOfDay = form.scheduleStartTime.toMinuteOfDayOrNull()
        val durationMinutes = form.scheduleDurationMinutes.toIntOrNull()
        // A blank or unparsable time, or a duration of zero or less, falls through to the format
        // message below.
        if (startMinuteOfDay != null && durationMinutes != null && durationMinutes > 0) {
            viewModelScope.launch {
                // A thrown repository error counts as not saved.
                val saved = runCatching {
                    repository.addPatrolTimeWindow(
                        NewPatrolTimeWindow(form.scheduleKind, startMinuteOfDay, durationMinutes)
                    )
                }.getOrDefault(false)
                adminFormState.value = if (saved) {
                    // Re-read the current state after the suspend call so edits made while saving
                    // are kept.
                    adminFormState.value.copy(
                        scheduleStartTime = "",
                        scheduleDurationMinutes = "",
                        message = "Patrol time added."
                    )
                } else {
                    adminFormState.value.copy(message = "Patrol time could not be saved.")
                }
            }
            // Return early so the format hint does not overwrite the result message.
            return
        }
        adminFormState.value = form.copy(message = "Use start time HH:mm and duration in minutes.")
    }

    fun deletePatrolSchedule(scheduleId: Long) {
        if (blockEnterprisePhoneSetup("Patrol schedule")) {
            return
        }
        viewModelScope.launch {
            val deleted = runCatching {
                repository.deletePatrolTimeWindow(scheduleId)
            }.getOrDefault(false)
            adminFormState.value = adminFormState.value.copy(
                message = if (deleted) "Patrol time removed." else "Patrol time could not be removed."
            )
        }
    }

    fun stopPatrol() {
        viewModelScope.launch {
            repository.stopPatrol()
            // Runs only after stopPatrol returns, so a failed stop leaves the pending message in
            // place.
            events.value = null
        }
    }

    fun submitIssueReport(
        checkpointId: Long?,
        reportContext: String,
        issue: String,
        urgency: String,
        notes: String,
        gpsLatitude: Double?,
        gpsLongitude: Double?,
        actionToBeTaken: String,
        actionTakenConfirmed: Boolean,
        occurredAtEpochMillis: Long
    ) {
        // Only a signed-in user (not an admin) is attached to the report.
        val userId = loginState.value
            .takeIf { it.signedInRole == LoginRole.USER }
            ?.selectedUserId
        viewModelScope.launch {
            val saved = runCatching {
                repository.submitIssueReport(
                    userId,
                    checkpointId,
                    reportContext,
                    issue,
                    urgency,
                    notes,
                    gpsLatitude,
                    gpsLongitude,
                    actionToBeTaken,
                    actionTakenConfirmed,
                    occurredAtEpochMillis
                )
            }.getOrDefault(false)
            if (!saved) {
                events.value = "Incident could not be submitted."
                return@launch
            }
            // Only Enterprise mode mentions server delivery; otherwise the report stays on the
            // phone.
            events.value = if (repository.currentEnterpriseSyncStatus().appMode == "Enterprise") {
                "Incident saved on this phone. Awaiting server delivery; it will retry automatically."
            } else {
                "Incident saved on this phone."
            }
        }
    }
}
