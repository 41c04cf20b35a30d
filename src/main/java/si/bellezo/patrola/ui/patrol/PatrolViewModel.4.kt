package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import si.bellezo.patrola.data.local.DeviceUserMode
import si.bellezo.patrola.data.local.UserLoginMethod
import si.bellezo.patrola.data.repository.LoginResult
import si.bellezo.patrola.data.repository.PatrolRepository
import si.bellezo.patrola.data.repository.PhoneIdentity
import kotlinx.coroutines.flow.MutableStateFlow

class PatrolViewModel(
    private val repository: PatrolRepository,
) : ViewModel() {
    private val loginState = MutableStateFlow(LoginUiState())
    private val userLoginPreparation = UserLoginPreparation()
    private val mobileConfigRefreshMutex = Mutex()

    fun signInWithNfcTag(tagUid: String, phoneIdentity: PhoneIdentity) {
        // Also ignores further tags while a shared-tag sign-in waits for user selection, since
        // that branch leaves userLoginSyncInProgress set.
        if (loginState.value.userLoginSyncInProgress) return
        viewModelScope.launch {
            // Checked before any refresh, so a phone with no saved token never starts a config
            // sync from here.
            if (!repository.currentEnterpriseSyncStatus().tokenSaved) {
                loginState.value = loginState.value.copy(
                    errorMessage = "Connect this phone to your organization before signing in.",
                )
                return@launch
            }
            // The method is read only after the refresh, so the branch uses whatever state the
            // refresh left.
            if (!refreshForUserSignIn()) return@launch
            val method = loginState.value.userLoginMethod
            val result = when (method) {
                UserLoginMethod.USER_PASSWORD -> {
                    loginState.value = loginState.value.copy(errorMessage = "NFC login is disabled. Select user and sign in.")
                    return@launch
                }
                UserLoginMethod.SHARED_NFC_USER_SELECT -> {
                    // A shared tag only unlocks user selection; no login is recorded here.
                    if (repository.isSharedUserLoginNfcTag(tagUid)) {
                        loginState.value = loginState.value.copy(
                            selectedRole = LoginRole.USER,
                            userLoginSyncInProgress = true,
                            errorMessage = "Shared NFC accepted. Select user.",
                        )
                    } else {
                        loginState.value = loginState.value.copy(errorMessage = "Shared login NFC is not recognized.")
                    }
                    return@launch
                }
                UserLoginMethod.PERSONAL_NFC -> repository.loginUserByNfcTag(tagUid)
            }
            when (result) {
                is LoginResult.Success -> {
                    val current = loginState.value
                    // Checked before recordUserLogin, so a mismatched user on a personal device
                    // leaves no login log.
                    if (current.deviceUserMode == DeviceUserMode.PERSONAL && result.user.appUserId != current.personalDeviceUserId) {
                        loginState.value = current.copy(errorMessage = "This personal device is assigned to another user.")
                        return@launch
                    }
                    val loginLog = repository.recordUserLogin(result.user, phoneIdentity, method = "NFC")
                    // Re-reads loginState.value instead of reusing current, because
                    // recordUserLogin suspends and the state may have changed meanwhile.
                    loginState.value = loginState.value.copy(
                        userLoggedIn = true,
                        userId = result.user.appUserId,
                        userName = result.user.displayName(),
                        userFirstName = result.user.firstName,
                        userRole = LoginRole.USER,
                        activeUserLoginLogId = loginLog,
                        userLoginSyncInProgress = false,
                        errorMessage = null,
                    )
                }
                // For NFC, both results mean the tag matched no usable user.
                LoginResult.PasswordRequired, LoginResult.InvalidCredentials -> {
                    loginState.value = loginState.value.copy(errorMessage = "NFC tag is not assigned to a user.")
                }
            }
        }
    }

    // When the config sync fails, sign-in is still allowed if the phone is enrolled and a session is active.
    private suspend fun refreshForUserSignIn(): Boolean =
        userLoginPreparation.refreshBeforeSignIn {
            when {
                syncEnterpriseMobileConfigAutomatically(blockOnFailure = true) -> true
                !repository.currentEnterpriseSyncStatus().tokenSaved -> false
                else -> repository.observeDashboard().first().activeSession != null
            }
        }

    private suspend fun syncEnterpriseMobileConfigAutomatically(blockOnFailure: Boolean): Boolean =
        mobileConfigRefreshMutex.withLock {
            refreshEnterpriseMobileConfig(blockOnFailure)
        }
}
