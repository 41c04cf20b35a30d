package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import si.bellezo.patrola.data.local.DeviceUserMode
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.local.UserLoginMethod
import si.bellezo.patrola.data.repository.PatrolRepository
import si.bellezo.patrola.data.repository.PhoneIdentity

class PatrolViewModel(
    private val repository: PatrolRepository
) : ViewModel() {
    private val events = MutableStateFlow("Ready")
    private val loginState = MutableStateFlow(LoginUiState())
    private val adminFormState = MutableStateFlow(AdminUiState())
    private val adminUiState: StateFlow<AdminUiState> = adminFormState.asStateFlow()

    private suspend fun saveSharedUserLoginNfcTag(tagUid: String) {
        // Tag UIDs are stored as uppercase letters and digits only.
        val normalizedTagUid = tagUid.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)
        val saved = repository.updateUserLoginSettings(
            method = UserLoginMethod.SHARED_NFC_USER_SELECT,
            sharedUserLoginNfcTagUid = normalizedTagUid
        )
        // Both branches clear the scan request, so a rejected tag needs a fresh scan request.
        adminFormState.value = if (saved) {
            adminFormState.value.copy(
                userLoginMethod = UserLoginMethod.SHARED_NFC_USER_SELECT,
                sharedUserLoginNfcTagUid = normalizedTagUid,
                sharedUserLoginNfcScanRequested = false,
                statusMessage = "Shared login NFC saved."
            )
        } else {
            // On rejection the stored login method and tag UID stay unchanged.
            adminFormState.value.copy(
                sharedUserLoginNfcScanRequested = false,
                statusMessage = "Shared login NFC is already used. Scan a different NFC tag."
            )
        }
    }

    fun signOut(phoneIdentity: PhoneIdentity) {
        // Snapshot the state before the coroutine starts, so the role and login log ID used below
        // are those at the moment of sign-out.
        val currentState = loginState.value
        viewModelScope.launch {
            // The patrol is stopped first, for every role, before the role-specific logout work.
            repository.stopPatrol()
            when (currentState.signedInRole) {
                LoginRole.USER -> repository.closeUserLogin(currentState.currentLoginLogId, phoneIdentity)
                LoginRole.ADMIN -> {
                    val status = repository.currentEnterpriseSyncStatus()
                    // Upload runs only when a token is saved and NFC sync is possible; otherwise
                    // pending scans simply stay on the phone.
                    if (status.tokenSaved && status.nfcSyncAble) {
                        // A failed upload does not stop sign-out; the scans remain local and only
                        // the event message reports it.
                        runCatching {
                            repository.uploadAllLocalNfcPairingScansForEnterprise()
                        }.onFailure {
                            events.value = "Pending NFC checkpoints could not sync during admin logout. They remain saved on this phone for retry."
                        }
                    }
                }
                else -> Unit
            }
            // enterpriseSyncState is read again here, after the awaits above, so a sync status
            // change made during logout is kept; every other field comes from the snapshot taken
            // before launch.
            loginState.value = LoginUiState(
                userLoginMethod = currentState.userLoginMethod,
                enterpriseSyncState = loginState.value.enterpriseSyncState,
                deviceUserMode = currentState.deviceUserMode,
                personalDeviceUserId = currentState.personalDeviceUserId,
                loginIdentifier = if (currentState.deviceUserMode == DeviceUserMode.PERSONAL) {
                    currentState.personalDeviceUserId
                } else {
                    null
                }
            )
        }
    }

    /**
     * Omitted arguments keep their current values, so a caller can pass only the changed field.
     * Any edit clears the status message.
     */
    fun updateAdminUserForm(
        firstName: String = adminFormState.value.firstName,
        lastName: String = adminFormState.value.lastName,
        company: String = adminFormState.value.company,
        personType: String = adminFormState.value.personType,
        phone: String = adminFormState.value.phone,
        email: String = adminFormState.value.email,
        password: String = adminFormState.value.password,
        passwordConfirmation: String = adminFormState.value.passwordConfirmation
    ) {
        adminFormState.value = adminFormState.value.copy(
            firstName = firstName,
            lastName = lastName,
            company = company,
            personType = personType,
            phone = phone,
            email = email,
            password = password,
            passwordConfirmation = passwordConfirmation,
            statusMessage = null
        )
    }

    fun updateSettingsPasswordForm(
        password: String = adminFormState.value.settingsPassword,
        confirmation: String = adminFormState.value.settingsPasswordConfirmation
    ) {
        adminFormState.value = adminFormState.value.copy(
            settingsPassword = password,
            settingsPasswordConfirmation = confirmation,
            statusMessage = null
        )
    }

    fun editUser(userId: Long) {
        if (blockEnterprisePhoneSetup("Users")) return
        // An unknown user ID is ignored without any status message.
        val user = adminUiState.value.users.firstOrNull { it.id == userId } ?: return
        // Password fields are emptied rather than loaded, and any pending delete confirmation is
        // dropped.
        adminFormState.value = adminFormState.value.copy(
            editingUserId = user.id,
            firstName = user.firstName,
            lastName = user.lastName,
            company = user.company,
            personType = user.personType,
            userHasLoginNfc = user.hasUserNfcScan,
            phone = user.phone,
            email = user.email,
            password = "",
            passwordConfirmation = "",
            confirmUserDelete = false,
            nfcScanRequested = false,
            statusMessage = "Editing ${user.name}."
        )
    }

    fun cancelUserEdit() {
        adminFormState.value = adminFormState.value.copy(
            editingUserId = null,
            nfcScanRequested = false,
            firstName = "",
            lastName = "",
            company = "",
            personType = "Normal user",
            userHasLoginNfc = false,
            phone = "",
            email = "",
            password = "",
            passwordConfirmation = "",
            statusMessage = null
        )
    }

    fun requestUserNfcScan() {
        if (blockEnterprisePhoneSetup("Users")) return
        val form = adminFormState.value
        // A login NFC scan is only possible for a user opened for editing.
        if (form.editingUserId == null) {
            adminFormState.value = form.copy(statusMessage = "Open a user first, then scan NFC.")
            return
        }
        adminFormState.value = form.copy(
            nfcScanRequested = true,
            statusMessage = "Scan the login NFC tag now."
        )
    }

    fun updateCheckpointForm(
        tagUid: String = adminFormState.value.tagUid,
        name: String = adminFormState.value.checkpointName,
        location: String = adminFormState.value.checkpointLocation,
        placementType: NfcPlacementType = adminFormState.value.placementType,
        floorNumber: String = adminFormState.value.floorNumber,
        description: String = adminFormState.value.checkpointDescription
    ) {
        adminFormState.value = adminFormState.value.copy(
            tagUid = tagUid,
            checkpointName = name,
            checkpointLocation = location,
            placementType = placementType,
            floorNumber = floorNumber,
            checkpointDescription = description,
            statusMessage = null
        )
    }

}
