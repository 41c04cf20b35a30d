package si.bellezo.patrola

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import si.bellezo.patrola.ui.patrol.PatrolRunState
import si.bellezo.patrola.ui.patrol.PatrolViewModel

class MainActivity : ComponentActivity() {

    /**
     * Selects one of three root screens: the launch brand, the setup wait with an optional pairing
     * dialog, or the patrol UI.
     */
    @Composable
    private fun appContent(
        appModeAlreadySelected: Boolean,
        showLaunchBrand: MutableState<Boolean>,
        lightSystemBars: Boolean,
        enterprisePairingFlowState: MutableState<EnterprisePairingFlowState>,
        enterprisePairingSourceState: State<EnterprisePairingSourceState>,
        viewModel: PatrolViewModel,
        patrolActive: Boolean,
        rotateMap: Boolean,
        accessVersion: Int,
        uiState: State<PatrolUiState>,
        visualSettingsKey: String,
        loginUiState: State<*>,
        userSettingsPrefs: SharedPreferences,
        effectiveAutoFullscreenMap: Boolean,
        userSettingsKey: String,
        effectiveSchedulerSoundEnabled: Boolean,
        keepScreenOn: Boolean,
        effectiveAppTheme: String,
        effectiveAppBackground: String,
        idleGpsSample: MutableState<*>,
        adminUiState: State<*>,
        loginUsers: State<*>,
        userSettingsVersion: MutableIntState
    ) {
        // During the launch screen, the bars use a fixed dark colour instead of the theme
        // background, so they match the launch screen rather than the app theme.
        val systemBarColor = if (showLaunchBrand.value) {
            Color(0xFF121416)
        } else {
            MaterialTheme.colorScheme.background
        }
        // SideEffect runs after each successful composition, so the window bar colours follow the
        // current branch without mutating the window during composition.
        SideEffect {
            window.statusBarColor = systemBarColor.toArgb()
            window.navigationBarColor = systemBarColor.toArgb()

            // Keep status-bar icons readable against the active app background.
            val insetsController = WindowCompat.getInsetsController(
                window,
                window.decorView
            )
            // The icon brightness comes from lightSystemBars, not from systemBarColor, so the
            // caller must keep the two consistent.
            insetsController.isAppearanceLightStatusBars = lightSystemBars
            insetsController.isAppearanceLightNavigationBars = lightSystemBars
        }
        val blockingPairingPrompt = enterprisePairingFlowState.value.activePrompt
        // Patrol content stays hidden while app mode is already selected and startup is
        // uninitialised, required system setup is not ready, or a pairing prompt is pending. If
        // app mode is not yet selected, these checks never block it.
        val waitingForPhoneSetup = appModeAlreadySelected &&
                (!enterprisePairingSourceState.value.startupInitialized ||
                        !enterprisePairingFlowState.value.requiredSystemSetupReady ||
                        blockingPairingPrompt != null)
        // The launch screen takes precedence over the setup wait. Clearing the flag in onFinished
        // recomposes into one of the other two branches.
        if (showLaunchBrand.value) {
            GuardLaunchScreen(
                onFinished = {
                    showLaunchBrand.value = false
                }
            )
        } else if (!waitingForPhoneSetup) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background
            ) {
                patrolContent(
                    viewModel = viewModel,
                    patrolActive = patrolActive,
                    rotateMap = rotateMap,
                    accessVersion = accessVersion,
                    uiState = uiState,
                    visualSettingsKey = visualSettingsKey,
                    loginUiState = loginUiState,
                    userSettingsPrefs = userSettingsPrefs,
                    effectiveAutoFullscreenMap = effectiveAutoFullscreenMap,
                    userSettingsKey = userSettingsKey,
                    effectiveSchedulerSoundEnabled = effectiveSchedulerSoundEnabled,
                    keepScreenOn = keepScreenOn,
                    effectiveAppTheme = effectiveAppTheme,
                    effectiveAppBackground = effectiveAppBackground,
                    appModeAlreadySelected = appModeAlreadySelected,
                    idleGpsSample = idleGpsSample,
                    adminUiState = adminUiState,
                    loginUsers = loginUsers,
                    userSettingsVersion = userSettingsVersion
                )
            }
        } else {
            // This blank backdrop is shown on every setup wait. With no prompt pending, nothing
            // else appears until the startup or setup state changes.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
            )
            // REENROLLMENT gets its own message. Every other prompt kind falls back to the
            // first-setup text. The dismiss label reads "Exit" only when pairing is required.
            blockingPairingPrompt?.let { prompt ->
                ModernAlertDialog(
                    onDismissRequest = { dismissPairingPrompt(enterprisePairingFlowState) },
                    title = "GuardPatrola phone setup",
                    message = if (prompt == EnterprisePairingPromptKind.REENROLLMENT) {
                        "This device was removed from Enterprise, so its previous enrollment is no longer valid. In the GuardPatrola web interface, create or select the device and generate a new QR code. Then tap Scan QR to enroll again."
                    } else {
                        "This phone does not have Enterprise users or settings yet. In the GuardPatrola web interface, open Devices, choose Add device and Create device. Then tap Scan QR and scan the displayed code."
                    },
                    confirmText = "Scan QR",
                    onConfirm = { pairingPromptScanClick(enterprisePairingFlowState) },
                    dismissText = if (enterprisePairingFlowState.value.pairingRequired) "Exit" else "Cancel",
                    onDismiss = {
                        onPairingDialogDismissed(enterprisePairingFlowState)
                    }
                )
            }
        }
    }

    /**
     * Wraps the patrol host with the checkpoint position provider and adds the login-method prompt
     * alongside it.
     */
    @Composable
    private fun patrolContent(
        viewModel: PatrolViewModel,
        patrolActive: Boolean,
        rotateMap: Boolean,
        accessVersion: Int,
        uiState: State<PatrolUiState>,
        visualSettingsKey: String,
        loginUiState: State<*>,
        userSettingsPrefs: SharedPreferences,
        effectiveAutoFullscreenMap: Boolean,
        userSettingsKey: String,
        effectiveSchedulerSoundEnabled: Boolean,
        keepScreenOn: Boolean,
        effectiveAppTheme: String,
        effectiveAppBackground: String,
        appModeAlreadySelected: Boolean,
        idleGpsSample: MutableState<*>,
        adminUiState: State<*>,
        loginUsers: State<*>,
        userSettingsVersion: MutableIntState
    ) {
        // Exposes the view model's position capture to checkpoint draft screens.
        val checkpointDraftPosition = remember(viewModel) { viewModel::captureGpsPosition }
        // Only patrolHostContent and its descendants can read LocalCheckpointDraftPosition. The
        // login prompt below sits outside this provider.
        CompositionLocalProvider(LocalCheckpointDraftPosition provides checkpointDraftPosition) {
            patrolHostContent(
                patrolActive,
                rotateMap,
                accessVersion,
                viewModel,
                uiState,
                visualSettingsKey,
                loginUiState,
                userSettingsPrefs,
                effectiveAutoFullscreenMap,
                userSettingsKey,
                effectiveSchedulerSoundEnabled,
                keepScreenOn,
                effectiveAppTheme,
                effectiveAppBackground,
                appModeAlreadySelected,
                idleGpsSample,
                adminUiState,
                loginUsers,
                userSettingsVersion
            )
        }
        // The login-method prompt is treated as active only while the run state is
        // PatrolRunState.Active.
        LoginMethodChangePrompt(viewModel = viewModel, active = uiState.value.runState is PatrolRunState.Active)
    }

}
