package si.bellezo.patrola

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.localization.GuardText
import si.bellezo.patrola.ui.patrol.AdminUiState
import si.bellezo.patrola.ui.patrol.LoginRole
import si.bellezo.patrola.ui.patrol.LoginUiState
import si.bellezo.patrola.ui.patrol.PatrolUiState
import si.bellezo.patrola.ui.patrol.PatrolViewModel
import si.bellezo.patrola.ui.patrol.UserUiModel

/** The background styles a user can choose per theme; "MEDIUM" is the default. */
internal val APP_BACKGROUND_STYLES = listOf("LOW", "MEDIUM", "HIGH")

/**
 * The app's UI: mode selection on first start, then the screen of [AppScreen]: FRONT (sign-in, or
 * the patrol dashboard for a signed-in user), SETTINGS (the admin's settings, reached by holding
 * the Settings button) and USER_SETTINGS. Callback slots whose names differ from what they do:
 * [onFlagTap] signs the selected user in, [onCheckpointTap] signs out, [onMapTrackToggle] cancels
 * the checkpoint edit, [onResetCheckpointGpsReference] drops a pending weak GPS sample,
 * [onLanguageChanged] saves the theme, [onAdminLanguageChanged] the background,
 * [onFollowGpsChanged] the auto-fullscreen map and [onMapTrackAutoCenterChanged] the map rotation.
 */
@Composable
fun PatrolaApp(
    viewModel: PatrolViewModel,
    patrolUiState: PatrolUiState,
    loginUiState: LoginUiState,
    adminUiState: AdminUiState,
    loginUsers: List<UserUiModel>,
    deviceHeadingDegrees: Float?,
    checkpointGpsCaptureState: CheckpointGpsCaptureUiState,
    nfcSupported: Boolean,
    nfcEnabled: Boolean,
    locationPermissionGranted: Boolean,
    locationServicesEnabled: Boolean,
    onResetCheckpointGpsReference: () -> Unit,
    onStartPatrolFromMap: () -> Unit,
    onPatrolToggle: (Boolean) -> Unit,
    onStopPatrol: () -> Unit,
    onFlagTap: () -> Unit,
    onCheckpointTap: () -> Unit,
    onSubmitReport: (Long?, String, String, String, String, Double?, Double?, String, Boolean, Long) -> Unit,
    onSimulateNfcPlacement: (NfcPlacementType) -> Unit,
    pendingWeakCheckpointGpsSample: GpsLocationSample?,
    onResolveWeakGpsCheckpoint: () -> Unit,
    onRequestLocationAccess: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onSelectUser: (Long) -> Unit,
    onMapTrackToggle: () -> Unit,
    onLoginChange: (String) -> Unit,
    onLanguageChanged: (String) -> Unit,
    onAdminLanguageChanged: (String) -> Unit,
    autoFullscreenMapEnabled: Boolean,
    onSchedulerSoundChanged: (Boolean) -> Unit,
    schedulerSoundEnabled: Boolean,
    mapTrackAutoCenterEnabled: Boolean,
    keepScreenOnEnabled: Boolean,
    onMapTrackAutoCenterChanged: (Boolean) -> Unit,
    onKeepScreenOnChanged: (Boolean) -> Unit,
    onFollowGpsChanged: (Boolean) -> Unit,
    patrolGpsTelemetry: Float?,
    observeDeviceRotation: () -> Unit,
    showModeSelection: Boolean,
    onSelectMode: (String) -> Unit,
    appThemeName: String,
    appBackgroundName: String,
) {
    if (showModeSelection) {
        ModeSelectionScreen(onSelectMode = onSelectMode)
        return
    }
    var screen by rememberSaveable { mutableStateOf(AppScreen.FRONT) }
    // Leaving the settings in any way ends the admin session, as the settings' Sign Out does.
    val back = { if (screen == AppScreen.SETTINGS && loginUiState.signedInRole == LoginRole.ADMIN) onCheckpointTap(); screen = AppScreen.FRONT }
    BackHandler(enabled = screen != AppScreen.FRONT, onBack = back)
    Box(Modifier.fillMaxSize()) {
        GuardPatrolBackdrop(background = appBackgroundName)
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (screen != AppScreen.FRONT) {
                    TextButton(onClick = back) { GuardText("Back") }
                }
                GuardText("GuardPatrola", Modifier.weight(1f).padding(8.dp), style = MaterialTheme.typography.titleLarge)
                if (screen == AppScreen.FRONT && loginUiState.signedInRole == LoginRole.USER) {
                    TextButton(onClick = { screen = AppScreen.USER_SETTINGS }) { GuardText("User settings") }
                }
                if (screen == AppScreen.FRONT) {
                    // Settings opens only when held (awaitSettingsLongPress), not on a tap.
                    TextButton(
                        onClick = {},
                        modifier = Modifier.pointerInput(Unit) {
                            awaitEachGesture { awaitSettingsLongPress { screen = AppScreen.SETTINGS } }
                        },
                    ) { GuardText("Settings") }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (screen) {
                    AppScreen.FRONT -> if (loginUiState.signedInRole == LoginRole.USER) {
                        PatrolDashboardScreen(
                            viewModel = viewModel,
                            patrolUiState = patrolUiState,
                            loginUiState = loginUiState,
                            adminUiState = adminUiState,
                            deviceHeadingDegrees = deviceHeadingDegrees,
                            nfcSupported = nfcSupported,
                            nfcEnabled = nfcEnabled,
                            locationPermissionGranted = locationPermissionGranted,
                            locationServicesEnabled = locationServicesEnabled,
                            patrolGpsTelemetry = patrolGpsTelemetry,
                            autoFullscreenMapEnabled = autoFullscreenMapEnabled,
                            mapTrackAutoCenterEnabled = mapTrackAutoCenterEnabled,
                            onStartPatrol = onStartPatrolFromMap,
                            onStopPatrol = onPatrolToggle,
                            onSignOut = onCheckpointTap,
                            onSubmitReport = onSubmitReport,
                            onRequestLocationAccess = onRequestLocationAccess,
                            onOpenLocationSettings = onOpenLocationSettings,
                            observeDeviceRotation = observeDeviceRotation,
                        )
                    } else {
                        GuardSignInScreen(
                            viewModel = viewModel,
                            loginUiState = loginUiState,
                            loginUsers = loginUsers,
                            nfcSupported = nfcSupported,
                            nfcEnabled = nfcEnabled,
                            onSelectUser = onSelectUser,
                            onLoginChange = onLoginChange,
                            onSignIn = onFlagTap,
                        )
                    }
                    AppScreen.SETTINGS -> AdminSettingsScreen(
                        viewModel = viewModel,
                        adminUiState = adminUiState,
                        loginUiState = loginUiState,
                        patrolUiState = patrolUiState,
                        checkpointGpsCaptureState = checkpointGpsCaptureState,
                        pendingWeakCheckpointGpsSample = pendingWeakCheckpointGpsSample,
                        nfcEnabled = nfcEnabled,
                        onSelectPlacement = onSimulateNfcPlacement,
                        onConfirmWeakGps = onResolveWeakGpsCheckpoint,
                        onDiscardWeakGps = onResetCheckpointGpsReference,
                        onCancelCheckpointEdit = onMapTrackToggle,
                        onSignIn = onFlagTap,
                        onSignOut = onCheckpointTap,
                        onClose = { screen = AppScreen.FRONT },
                    )
                    AppScreen.USER_SETTINGS -> UserSettingsScreen(
                        loginUiState = loginUiState,
                        appThemeName = appThemeName,
                        appBackgroundName = appBackgroundName,
                        autoFullscreenMapEnabled = autoFullscreenMapEnabled,
                        mapTrackAutoCenterEnabled = mapTrackAutoCenterEnabled,
                        keepScreenOnEnabled = keepScreenOnEnabled,
                        schedulerSoundEnabled = schedulerSoundEnabled,
                        onThemeChanged = onLanguageChanged,
                        onBackgroundChanged = onAdminLanguageChanged,
                        onAutoFullscreenMapChanged = onFollowGpsChanged,
                        onRotateMapChanged = onMapTrackAutoCenterChanged,
                        onKeepScreenOnChanged = onKeepScreenOnChanged,
                        onSchedulerSoundChanged = onSchedulerSoundChanged,
                    )
                }
            }
        }
    }
}

/** First start: the phone is organisation managed (Enterprise), the only mode the app has. */
@Composable
private fun ModeSelectionScreen(onSelectMode: (String) -> Unit) {
    Box(Modifier.fillMaxSize()) {
        GuardPatrolBackdrop()
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            GuardText("PHONE SETUP", style = MaterialTheme.typography.labelLarge)
            GuardText("Connect to GuardPatrola", style = MaterialTheme.typography.headlineSmall)
            GuardText("Connect this phone to your organization to receive your assigned site, users, checkpoints and patrol schedules.")
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    GuardText("WEB", style = MaterialTheme.typography.labelMedium)
                    GuardText("Organization managed", style = MaterialTheme.typography.titleMedium)
                    GuardText("Connect this phone to Patrola Web. Your organization manages users, sites, checkpoints and synchronization.")
                    Spacer(Modifier.padding(4.dp))
                    Button(onClick = { onSelectMode("Enterprise") }, modifier = Modifier.fillMaxWidth()) {
                        GuardText("CONNECT TO ORGANIZATION")
                    }
                }
            }
            GuardText("Ask your administrator for a pairing code. Your Company or Security Provider plan is managed in GuardPatrola on the web.")
        }
    }
}
