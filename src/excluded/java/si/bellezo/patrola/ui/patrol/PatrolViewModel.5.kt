/*
 * Holds the starting form state for the login, admin setup and enterprise pairing screens in
 * private mutable flows, with the repository supplied by the caller. Each flow is seeded with
 * explicit values rather than relying on the types' defaults, which pins down where the screens
 * start.
 */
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

/**
 * The repository is a constructor argument, so this class does not read any static database
 * itself.
 */
class PatrolViewModel(
    private val repository: PatrolRepository
) : ViewModel() {
    /**
     * A pending message, where null means nothing to show.
     */
    private val events = MutableStateFlow<String?>(null)
    /**
     * The login flow starts with no name, department id 0, NFC_TAG login and no restore in
     * progress. The shared tag UID is null, and hasSharedUserLoginNfcTagUid is false to match it.
     */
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
    /**
     * Admin setup starts with no admin, no session and no NTP result: ntpOffsetMs is null and
     * ntpCheckedAt is 0. tokenHasScope is the one flag that starts true. The null shared tag UID
     * is again paired with its has-flag set to false.
     */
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
    /**
     * The pairing source starts from EnterprisePairingSourceState defaults.
     */
    private val enterprisePairingSource = MutableStateFlow(EnterprisePairingSourceState())
}
