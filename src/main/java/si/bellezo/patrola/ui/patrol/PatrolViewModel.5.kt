package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import si.bellezo.patrola.data.local.DeviceUserMode
import si.bellezo.patrola.data.local.UserLoginMethod
import si.bellezo.patrola.data.repository.EnterpriseDeviceNotEnrolledException
import si.bellezo.patrola.data.repository.PatrolRepository

class PatrolViewModel(
    private val repository: PatrolRepository
) : ViewModel() {
    private val events = MutableStateFlow<String?>(null)
    private val loginState = MutableStateFlow(
        LoginUiState(
            userDisplayName = "",
            activeDepartmentId = 0L,
            activeDepartmentName = "",
            userLoginMethod = UserLoginMethod.NFC_TAG,
            sharedUserLoginNfcTagUid = null,
            hasSharedUserLoginNfcTagUid = false,
            restoreMessage = null,
            restorePreviewCounts = null,
            applyingRestore = false
        )
    )
    private val adminFormState = MutableStateFlow(
        AdminUiState(
            adminExists = false,
            hasAuthenticatedSession = false,
            requiresAdminSetup = false,
            hasTokenSource = false,
            tokenHasScope = true,
            selectedOrganization = null,
            organizationName = null,
            complianceLocked = false,
            ntpBlocked = false,
            ntpOffsetMs = null,
            ntpCheckedAt = 0L,
            ntpPrecheckInProgress = false,
            remoteAdminSetupStarted = false,
            instanceSecretPersisted = false,
            databasePassphrasePersisted = false,
            instanceKeyMaterialBound = false,
            adminDisplayName = "",
            adminEmail = "",
            appMode = "",
            deviceUserMode = DeviceUserMode.SHARED,
            sharedUserLoginNfcTagUid = null,
            hasSharedUserLoginNfcTagUid = false,
            userLoginMethod = UserLoginMethod.NFC_TAG,
            sharedUserLoginNfcTagEnrollmentInProgress = false,
            restoreCredentialsReady = false,
            restoreException = null,
            showSetupLoader = false
        )
    )
    private val enterprisePairingSource = MutableStateFlow(EnterprisePairingSourceState())

    /**
     * Returns whether callers may go on. True after a sync, after an offline fallback to cached
     * config, or when no token is saved and the app is not in "Enterprise" mode. False otherwise.
     */
    private suspend fun refreshEnterpriseMobileConfig(
        blockOnFailure: Boolean
    ): Boolean {
        val preflight = repository.currentEnterpriseSyncStatus()
        // Without a saved token nothing is synced. Only an "Enterprise" device is refused, since
        // it cannot run without one.
        if (!preflight.tokenSaved) return preflight.appMode != "Enterprise"
        loginState.value = loginState.value.copy(enterpriseSyncState = EnterpriseSyncState.SYNCING)
        val result = runCatching { repository.syncEnterpriseMobileConfigIfConfigured() }
        // runCatching also catches coroutine cancellation. Rethrowing it stops a cancelled scope
        // from being treated as a sync error.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        result.fold(
            onSuccess = {
                loginState.value = loginState.value.copy(enterpriseSyncState = EnterpriseSyncState.READY)
                return true
            },
            onFailure = { throwable ->
                when (throwable) {
                    is EnterpriseDeviceNotEnrolledException -> {
                        // Device access revoked: clear the local enrollment but keep local history.
                        repository.clearEnterpriseEnrollment()
                        val message = "Device access was revoked. Local history is retained. Contact your administrator."
                        // This builds a fresh LoginUiState instead of copying, so user, department
                        // and restore fields fall back to their defaults.
                        loginState.value = LoginUiState(enterpriseSyncState = EnterpriseSyncState.ERROR, enterpriseSyncMessage = message)
                        events.value = message
                        // Raising reenrollmentRequestId by one makes the new value differ from the
                        // old even when the other fields already match. A StateFlow skips equal
                        // values, so without it observers could miss a repeated revocation.
                        enterprisePairingSource.value = enterprisePairingSource.value.copy(
                            appMode = "Enterprise",
                            enterpriseModeActive = false,
                            recoveryVisible = false,
                            reenrollmentRequestId = enterprisePairingSource.value.reenrollmentRequestId + 1L
                        )
                        return false
                    }
                    is IOException -> {
                        // A network failure counts as success only when cached config is usable.
                        // Otherwise it falls through to the shared error path below.
                        if (repository.canUseCachedEnterpriseConfig()) {
                            loginState.value = loginState.value.copy(enterpriseSyncState = EnterpriseSyncState.OFFLINE)
                            return true
                        }
                    }
                }
                val message = throwable.message ?: "Could not update latest web settings. Check connection and Sync API."
                loginState.value = loginState.value.copy(enterpriseSyncState = EnterpriseSyncState.ERROR, enterpriseSyncMessage = message)
                if (blockOnFailure) loginState.value = loginState.value.copy(enterpriseSyncMessage = message)
                return false
            }
        )
    }

    fun updateUserLoginMethod(method: UserLoginMethod) {
        val currentForm = adminFormState.value
        // Enterprise devices get these settings from the web config, so local edits are refused
        // with a message instead.
        if (currentForm.appMode == "Enterprise") {
            adminFormState.value = currentForm.copy(interactionError = "User login method is managed in the web interface in GuardPatrola.")
            return
        }
        // State is updated only after the repository call returns. If that call throws, the form
        // keeps its previous values.
        viewModelScope.launch {
            // The tag UID comes from the form as it was read before launch, not from the form at
            // the time of the write.
            repository.updateUserLoginSettings(method, currentForm.sharedUserLoginNfcTagUid)
            adminFormState.value = adminFormState.value.copy(
                userLoginMethod = method,
                sharedUserLoginNfcTagEnrollmentInProgress = false
            )
        }
    }

    fun updateDeviceUserMode(mode: DeviceUserMode, personalUserId: Long?) {
        val currentForm = adminFormState.value
        if (currentForm.appMode == "Enterprise") {
            adminFormState.value = currentForm.copy(interactionError = "Device user mode is managed in the web interface in GuardPatrola.")
            return
        }
        viewModelScope.launch {
            repository.updateDeviceUserSettings(mode, personalUserId)
            // activePersonalUserId stays null if PERSONAL is asked for without an id, which
            // matches the SHARED fallback.
            adminFormState.value = adminFormState.value.copy(
                // Personal mode needs a user; without one the device stays shared.
                deviceUserMode = if (mode == DeviceUserMode.PERSONAL && personalUserId != null) DeviceUserMode.PERSONAL else DeviceUserMode.SHARED,
                activePersonalUserId = if (mode == DeviceUserMode.PERSONAL) personalUserId else null
            )
        }
    }

    fun requestSharedUserLoginNfcScan() {
        val currentForm = adminFormState.value
        if (currentForm.appMode == "Enterprise") {
            adminFormState.value = currentForm.copy(interactionError = "Shared login NFC is managed in the web interface in GuardPatrola.")
            return
        }
        // The previous scan's result flags are cleared so a stale success or failure is not shown.
        // interactionError carries the scan prompt here.
        adminFormState.value = currentForm.copy(
            sharedUserLoginNfcTagEnrollmentInProgress = true,
            nfcScanSucceeded = false,
            nfcScanFailed = false,
            interactionError = "Scan the shared login NFC tag now."
        )
    }
}
