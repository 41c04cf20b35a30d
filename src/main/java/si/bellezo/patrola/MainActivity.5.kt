package si.bellezo.patrola

import android.content.SharedPreferences
import android.nfc.NfcAdapter
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.ui.patrol.AdminUiState
import si.bellezo.patrola.ui.patrol.LoginRole
import si.bellezo.patrola.ui.patrol.LoginUiState
import si.bellezo.patrola.ui.patrol.PatrolUiState
import si.bellezo.patrola.ui.patrol.PatrolViewModel
import si.bellezo.patrola.ui.patrol.UserUiModel

/**
 * Activity that hosts the patrol app. It renders PatrolaApp from view-model state and device
 * checks such as NFC, location permission and location services.
 */
class MainActivity : ComponentActivity() {
    /**
     * Null means the device has no NFC, which reports NFC as both unsupported and disabled to the
     * UI.
     */
    private var nfcAdapter: NfcAdapter? = null

    // Composes the patrol screen from the collected UI state, the GPS samples and the user settings.
    @Composable
    private fun renderPatrolaContent(
        patrolActive: Boolean,
        rotateMap: Boolean,
        accessVersion: Int,
        viewModel: PatrolViewModel,
        uiState: State<PatrolUiState>,
        visualSettingsKey: String,
        loginUiState: State<LoginUiState>,
        userSettingsPrefs: SharedPreferences,
        effectiveAutoFullscreenMap: Boolean,
        userSettingsKey: String,
        effectiveSchedulerSoundEnabled: Boolean,
        keepScreenOn: Boolean,
        effectiveAppTheme: String,
        effectiveAppBackground: String,
        appModeAlreadySelected: Boolean,
        idleGpsSample: MutableState<GpsLocationSample?>,
        adminUiState: State<AdminUiState>,
        loginUsers: State<List<UserUiModel>>,
        userSettingsVersion: MutableIntState
    ) {
                                // Admins and idle guards see the latest standalone GPS fix instead of the patrol position.
                                val displayUiState = if (loginUiState.value.signedInRole == LoginRole.ADMIN) {
                                    // The admin role wins even while a patrol is active. If no
                                    // admin sample exists yet, latitude and longitude become null
                                    // rather than keeping the patrol coordinates.
                                    uiState.value.copy(
                                        latitude = getAdminGpsSample()?.latitude,
                                        longitude = getAdminGpsSample()?.longitude
                                    )
                                } else {
                                    if (patrolActive) {
                                        // During an active patrol, the view model's own
                                        // coordinates are passed through unchanged.
                                        uiState.value
                                    } else {
                                        // With no idle sample yet, the position is cleared to
                                        // null, so a stale patrol position is never shown once the
                                        // patrol stops.
                                        uiState.value.copy(
                                            latitude = idleGpsSample.value?.latitude,
                                            longitude = idleGpsSample.value?.longitude
                                        )
                                    }
                                }
                                // The effective settings and the derived display state are passed
                                // as plain values. Each settings callback gets userSettingsVersion
                                // along with the preference store and key, and mode selection
                                // shows only until a mode has been chosen.
                                PatrolaApp(
                                    patrolUiState = displayUiState,
                                    loginUiState = loginUiState.value,
                                    adminUiState = adminUiState.value,
                                    loginUsers = loginUsers.value,
                                    deviceHeadingDegrees = if (rotateMap) getDeviceHeadingDegrees() else 0f,
                                    checkpointGpsCaptureState = getCheckpointGpsCaptureState(),
                                    nfcSupported = nfcAdapter != null,
                                    nfcEnabled = accessVersion >= 0 && nfcAdapter?.isEnabled == true,
                                    locationPermissionGranted = accessVersion >= 0 && hasLocationPermission(),
                                    locationServicesEnabled = accessVersion >= 0 && isLocationServicesEnabled(),
                                    onResetCheckpointGpsReference = ::resetCheckpointGpsRef,
                                    onStartPatrolFromMap = { startPatrolFromMap(viewModel, uiState) },
                                    onPatrolToggle = { onPatrolToggle(viewModel, it) },
                                    onStopPatrol = viewModel::stopPatrol,
                                    onPausePatrol = viewModel::pausePatrol,
                                    onSelectCheckpoint = viewModel::selectCheckpoint,
                                    onClearCheckpoint = viewModel::clearCheckpoint,
                                    onFlagTap = { onFlagTap(viewModel, uiState) },
                                    onCheckpointTap = { onCheckpointTap(viewModel, uiState) },
                                    onLogCheckpoint = viewModel::logCheckpoint,
                                    onSubmitReport = viewModel::submitReport,
                                    onLoadCheckpoints = viewModel::loadCheckpoints,
                                    onSimulateNfcPlacement = { onNfcPlacement(viewModel, it) },
                                    pendingWeakCheckpointGpsSample = getPendingWeakCheckpointGpsSample(),
                                    onResolveWeakGpsCheckpoint = { onWeakGpsCheckpoint(viewModel) },
                                    onRequestLocationAccess = { onGpsRequest() },
                                    onOpenLocationSettings = ::gpsLocationRef,
                                    onRefreshAll = viewModel::refreshAll,
                                    onRefreshUserCheckpoints = viewModel::refreshUserCheckpoints,
                                    onSelectUser = viewModel::selectUser,
                                    onMapTrackToggle = { onMapTrackToggle(viewModel) },
                                    onLastUpdateClick = viewModel::onLastUpdateClick,
                                    onTrackingToggle = viewModel::setTracking,
                                    onLoginChange = viewModel::setLogin,
                                    onSignIn = viewModel::login,
                                    onLanguageChanged = {
                                        onVisualSettingChanged(visualSettingsKey, userSettingsPrefs, viewModel, loginUiState, userSettingsVersion, it)
                                    },
                                    onAdminLanguageChanged = {
                                        onAppThemeChanged(visualSettingsKey, loginUiState, userSettingsPrefs, effectiveAppTheme, userSettingsVersion, it)
                                    },
                                    autoFullscreenMapEnabled = effectiveAutoFullscreenMap,
                                    onSchedulerSoundChanged = { enabled ->
                                        saveSchedulerSoundEnabled(userSettingsKey, userSettingsPrefs, userSettingsVersion, enabled)
                                    },
                                    schedulerSoundEnabled = effectiveSchedulerSoundEnabled,
                                    mapTrackAutoCenterEnabled = rotateMap,
                                    keepScreenOnEnabled = keepScreenOn,
                                    onMapTrackAutoCenterChanged = { enabled ->
                                        saveMapTrackAutoCenterEnabled(userSettingsKey, userSettingsPrefs, userSettingsVersion, enabled)
                                    },
                                    onKeepScreenOnChanged = { enabled ->
                                        saveKeepScreenOnEnabled(userSettingsKey, userSettingsPrefs, userSettingsVersion, enabled)
                                    },
                                    onFollowGpsChanged = { enabled ->
                                        saveFollowGpsEnabled(visualSettingsKey, loginUiState, userSettingsPrefs, userSettingsVersion, enabled)
                                    },
                                    patrolGpsTelemetry = getPatrolGpsAccuracyMeters(),
                                    observeDeviceRotation = ::observeDeviceRotation,
                                    onPatrolActionFailure = viewModel::reportPatrolActionFailure,
                                    onResetLocalSession = viewModel::resetLocalSession,
                                    showModeSelection = !appModeAlreadySelected,
                                    onSelectMode = { onLoginChanged(viewModel, it) },
                                    appThemeName = effectiveAppTheme,
                                    appBackgroundName = effectiveAppBackground
                                )
    }

}
