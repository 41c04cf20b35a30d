/*
 * Immutable snapshot of login state: the role, user and password being entered, how users sign in
 * on this device, who is signed in, and sync progress with a message.
 */
package si.bellezo.patrola.ui.patrol

import si.bellezo.patrola.data.local.DeviceUserMode
import si.bellezo.patrola.data.local.UserLoginMethod

/**
 * Defaults describe a signed-out user on a shared device with password login; since every field is
 * a val, changes need a new instance, for example through copy().
 */
data class LoginUiState(
    val selectedRole: LoginRole = LoginRole.USER,
    val selectedUserId: Long? = null,
    val loginPassword: String = "",
    val userLoginMethod: UserLoginMethod = UserLoginMethod.USER_PASSWORD,
    val sharedUserLoginNfcUnlocked: Boolean = false,
    val sharedLoginNfcTagUid: String? = null,
    val deviceUserMode: DeviceUserMode = DeviceUserMode.SHARED,
    val personalDeviceUserId: Long? = null,
    val isSignedIn: Boolean = false,
    val signedInName: String? = null,
    val signedInFirstName: String? = null,
    val signedInRole: LoginRole? = null,
    val currentLoginLogId: Long? = null,
    val userLoginOpenRequestId: Long = 0L,
    val userLoginSyncInProgress: Boolean = false,
    val enterpriseSyncState: EnterpriseSyncState = EnterpriseSyncState.READY,
    val message: String? = null,
)
