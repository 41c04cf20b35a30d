/*
 * Applies each admin dashboard emission to the view model's login state. A "device_not_enrolled"
 * sync reason replaces the whole state with a revoked-access notice and stops there. Otherwise the
 * cleaned login method, device user mode, personal user and shared NFC tag are copied in from
 * settings, and the NFC unlock flag is recomputed.
 */
package si.bellezo.patrola.ui.patrol

import kotlinx.coroutines.flow.FlowCollector

import si.bellezo.patrola.data.local.DeviceUserMode
import si.bellezo.patrola.data.local.UserLoginMethod
import si.bellezo.patrola.data.repository.AdminDashboard
import si.bellezo.patrola.data.repository.cleanUserLoginMethod

internal class PatrolLoginStateCollector(
    private val viewModel: PatrolViewModel,
) : FlowCollector<AdminDashboard> {
    override suspend fun emit(value: AdminDashboard) {
        val confirmedMethod = value.settings.userLoginMethod.cleanUserLoginMethod()
        // A revoked device resets the whole login state and only shows the notice.
        if (value.settings.enterpriseSyncReason == "device_not_enrolled") {
            // A fresh LoginUiState rather than a copy drops the selected user, login method and
            // NFC unlock held before.
            viewModel.loginState.value = LoginUiState(
                message = "Device access was revoked. Local history is retained. Contact your administrator.",
            )
            return
        }
        val confirmedDeviceUserMode = value.settings.deviceUserMode.cleanDeviceUserMode()
        val current = viewModel.loginState.value
        // copy keeps every field not named here, and the unlock check reads `current`, captured
        // before this write replaces it.
        viewModel.loginState.value = current.copy(
            selectedUserId = if (confirmedDeviceUserMode == DeviceUserMode.PERSONAL) {
                value.settings.personalDeviceUserId
            } else {
                current.selectedUserId
            },
            userLoginMethod = confirmedMethod,
            deviceUserMode = confirmedDeviceUserMode,
            personalDeviceUserId = value.settings.personalDeviceUserId,
            sharedLoginNfcTagUid = value.settings.sharedUserLoginNfcTagUid,
            // The NFC unlock survives only while the method and the tag stay the same.
            sharedUserLoginNfcUnlocked = confirmedMethod == UserLoginMethod.SHARED_NFC_USER_SELECT &&
                current.sharedUserLoginNfcUnlocked &&
                current.userLoginMethod == confirmedMethod &&
                current.sharedLoginNfcTagUid == value.settings.sharedUserLoginNfcTagUid,
        )
    }
}
