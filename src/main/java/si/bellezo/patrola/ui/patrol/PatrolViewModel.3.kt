package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import si.bellezo.patrola.data.local.UserLoginMethod
import si.bellezo.patrola.data.repository.LoginResult
import si.bellezo.patrola.data.repository.PatrolRepository
import si.bellezo.patrola.data.repository.PhoneIdentity

class PatrolViewModel(
    private val repository: PatrolRepository
) : ViewModel() {
    private var loginChangeUserId: String? = null

    private var loginChangePassword: String? = null

    private var loginChangeRequestId: String? = null

    private var loginChangeSending = false

    fun captureLoginMethodNfc(tagUid: String) {
        // Tags are ignored unless a scan is waiting and no verification is in flight, so a
        // repeated tag read cannot start a second request.
        if (!loginMethodScanWaiting.value || loginChangeSending) return
        // Read into locals before the scan is cancelled, so the request uses the values as they
        // stood when the tag arrived.
        val userId = loginChangeUserId
        val password = loginChangePassword
        val requestId = loginChangeRequestId
        cancelLoginMethodScan()
        // Set before launching, so a tag arriving before the coroutine runs is already rejected.
        loginChangeSending = true
        viewModelScope.launch {
            try {
                loginMethodChange.value = repository.verifyLoginMethodNfc(
                    requestId = requestId,
                    userId = userId,
                    tagUid = tagUid,
                    adminPassword = password
                )
                loginMethodChangeMessage.value = "NFC verified. Ask the web administrator to activate the change after all required tags are scanned."
            } catch (error: Exception) {
                loginMethodChangeMessage.value = "NFC could not be verified. Check the connection, admin password and tag assignment, then try again."
            } finally {
                // Cleared on success and failure alike, so a later scan can be sent.
                loginChangeSending = false
            }
        }
    }

    /**
     * Switching role drops the selected user, password and shared NFC unlock, so nothing from the
     * other role carries over.
     */
    fun selectLoginRole(role: LoginRole) {
        loginState.value = loginState.value.copy(
            selectedRole = role,
            selectedUserId = null,
            loginPassword = "",
            sharedUserLoginNfcUnlocked = false,
            loginError = null
        )
    }

    private val userLoginPreparation = UserLoginPreparation()

    fun prepareUserLogin() {
        userLoginPreparation.open(viewModelScope) {
            // A successful config sync clears any pending event message.
            if (syncEnterpriseMobileConfigAutomatically(blockOnFailure = false)) {
                events.value = null
            }
        }
    }

    fun selectUser(userId: Long) {
        loginState.value = loginState.value.copy(
            selectedUserId = userId,
            loginError = null
        )
    }

    fun updateLoginPassword(password: String) {
        loginState.value = loginState.value.copy(
            loginPassword = password,
            loginError = null
        )
    }

    fun signIn(phoneIdentity: PhoneIdentity) {
        // Only user sign-in waits for a running sync; settings sign-in goes ahead.
        if (loginState.value.selectedRole == LoginRole.USER && loginState.value.userLoginSyncInProgress) {
            return
        }
        viewModelScope.launch {
            val current = loginState.value
            if (current.selectedRole == LoginRole.ADMIN) {
                val loggedIn = repository.loginSettings(current.loginPassword)
                loginState.value = if (loggedIn) {
                    current.copy(
                        isLoggedIn = true,
                        userName = "Settings",
                        currentUserDisplayName = "Settings",
                        loginRole = LoginRole.ADMIN,
                        loginError = null
                    )
                } else {
                    current.copy(loginError = "Password is incorrect.")
                }
                return@launch
            }

            // User sign-in requires this phone to hold an enterprise sync token.
            val tokenStatus = repository.currentEnterpriseSyncStatus()
            if (!tokenStatus.tokenSaved) {
                loginState.value = loginState.value.copy(
                    loginError = "Connect this phone to your organization before signing in. Contact your administrator if this phone contains old standalone records."
                )
                return@launch
            }

            // On false, sign-in stops here and loginState is left as the refresh set it.
            if (!refreshForUserSignIn()) {
                return@launch
            }
            // Read again because the refresh suspended and may have changed the login method or
            // selection.
            val latest = loginState.value
            when (latest.userLoginMethod) {
                UserLoginMethod.PERSONAL_NFC -> {
                    loginState.value = latest.copy(loginError = "Scan personal login NFC to sign in.")
                    return@launch
                }
                UserLoginMethod.SHARED_NFC_USER_SELECT -> {
                    if (!latest.sharedUserLoginNfcUnlocked) {
                        loginState.value = latest.copy(loginError = "Scan shared login NFC first.")
                        return@launch
                    }
                }
                UserLoginMethod.USER_PASSWORD -> Unit
            }

            val dashboard = repository.observeAdminDashboard().first()
            val availableUsers = dashboard.users.map { it.toUserUiModel() }.availableLoginUsers(latest)
            // With no explicit selection, a single available account is chosen automatically.
            val effectiveUserId = latest.selectedUserId ?: availableUsers.singleOrNull()?.id
            // Null when nothing is selected and zero or several accounts are available.
            if (effectiveUserId == null) {
                loginState.value = latest.copy(loginError = "Select an account to continue.")
                return@launch
            }

            when (val result = repository.loginUser(effectiveUserId, latest.loginPassword)) {
                is LoginResult.Success -> {
                    // Logged as "Password" even when a shared NFC scan unlocked the user list.
                    val loginLogId = repository.recordUserLogin(result.user, phoneIdentity, "Password")
                    // Built from latest, so state changes made after that snapshot are
                    // overwritten.
                    loginState.value = latest.copy(
                        isLoggedIn = true,
                        selectedUserId = effectiveUserId,
                        userName = result.user.displayName(),
                        currentUserDisplayName = result.user.firstName,
                        loginRole = LoginRole.USER,
                        currentLoginLogId = loginLogId,
                        loginError = null
                    )
                }
                LoginResult.PasswordRequired -> {
                    loginState.value = latest.copy(loginError = "Password is required.")
                }
                LoginResult.InvalidCredentials -> {
                    loginState.value = latest.copy(loginError = "Password is incorrect.")
                }
            }
        }
    }

}
