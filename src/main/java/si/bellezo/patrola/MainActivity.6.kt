package si.bellezo.patrola

import android.content.Intent
import android.content.SharedPreferences
import android.media.ToneGenerator
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.edit
import java.util.Locale
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.localization.GuardTranslations
import si.bellezo.patrola.ui.patrol.LoginRole
import si.bellezo.patrola.ui.patrol.LoginUiState
import si.bellezo.patrola.ui.patrol.PatrolUiState
import si.bellezo.patrola.ui.patrol.PatrolViewModel

class MainActivity : ComponentActivity() {
    private var patrolViewModel: PatrolViewModel? = null
    private var patrolToneGenerator: ToneGenerator? = null
    private var nfcToneGenerator: ToneGenerator? = null

    private fun startPatrolClicked(viewModel: PatrolViewModel, uiState: State<PatrolUiState>) {
        playPatrolStartTone()
        viewModel.startPatrol(currentPhoneIdentity(appMode = patrolUiStateOf(uiState).appMode))
    }

    private fun stopPatrolClicked(viewModel: PatrolViewModel, allCheckpointsScanned: Boolean) {
        playPatrolStopTone(allCheckpointsScanned)
        viewModel.stopPatrol()
    }

    private fun signInClicked(viewModel: PatrolViewModel, uiState: State<PatrolUiState>) {
        viewModel.signIn(currentPhoneIdentity(appMode = patrolUiStateOf(uiState).appMode))
    }

    private fun signOutClicked(viewModel: PatrolViewModel, uiState: State<PatrolUiState>) {
        viewModel.signOut(currentPhoneIdentity(appMode = patrolUiStateOf(uiState).appMode))
    }

    private fun checkpointPlacementSelected(viewModel: PatrolViewModel, placementType: NfcPlacementType) {
        // Without a GPS sample, nothing happens, so the placement type is not recorded either.
        val bestSample = checkpointGpsCaptureState.bestSample ?: return
        
        viewModel.selectCheckpointPlacement(placementType)
        
        // An outdoor placement with a bad signal is held until the user confirms. Capture keeps
        // running here, so a better sample can still arrive.
        if (placementType == NfcPlacementType.OUTDOOR && bestSample.isBadGpsSignal()) {
            // Preslab signal — ne shrani takoj, počakaj na potrditev.
            pendingWeakCheckpointGpsSample = bestSample
        } else {
            // Indoor ali dober signal → shrani takoj
            viewModel.updateCheckpointGps(bestSample)
            stopCheckpointGpsCapture()
        }
    }

    /** Potrdi shranjevanje šibkega GPS signala. */
    private fun weakCheckpointGpsConfirmed(viewModel: PatrolViewModel) {
        // If no sample is pending, nothing is saved, but capture is still stopped.
        pendingWeakCheckpointGpsSample?.let { viewModel.updateCheckpointGps(it) }
        pendingWeakCheckpointGpsSample = null
        stopCheckpointGpsCapture()
    }

    /** Zavrže čakajoči šibki GPS vzorec. */
    private fun clearPendingWeakGpsSample() {
        pendingWeakCheckpointGpsSample = null
    }

    private fun cancelCheckpointEdit(viewModel: PatrolViewModel) {
        stopCheckpointGpsCapture()
        pendingWeakCheckpointGpsSample = null
        viewModel.cancelCheckpointEdit()
    }

    private fun themeSelected(
        visualSettingsKey: String?,
        userSettingsPrefs: SharedPreferences?,
        viewModel: PatrolViewModel,
        loginUiState: androidx.compose.runtime.State<LoginUiState>,
        userSettingsVersion: MutableIntState,
        theme: String
    ) {
        // Any value other than exactly "GRAPHITE" becomes "SILVER", including lowercase or unknown
        // names.
        val cleanTheme = if (theme == "GRAPHITE") "GRAPHITE" else "SILVER"
        // The per-user key is used only while someone is signed in. Otherwise the theme goes to
        // the app-wide setting in the view model.
        val writableKey = visualSettingsKey.takeIf { loginUiStateOf(loginUiState).signedInRole != null }
        if (writableKey != null) {
            // Assumes the prefs are non-null whenever a settings key is, or this throws.
            userSettingsPrefs!!.edit {
                putString("$writableKey:theme", cleanTheme)
            }
            // Bumping the version lets state that reads these prefs pick up the new value.
            setUserSettingsVersion(userSettingsVersion, userSettingsVersionOf(userSettingsVersion) + 1)
        } else {
            viewModel.updateAppTheme(cleanTheme)
        }
    }

    private fun backgroundSelected(
        visualSettingsKey: String?,
        loginUiState: androidx.compose.runtime.State<LoginUiState>,
        userSettingsPrefs: SharedPreferences?,
        effectiveAppTheme: String?,
        userSettingsVersion: MutableIntState,
        background: String
    ) {
        // Unknown background names fall back to "MEDIUM".
        val cleanBackground = background.takeIf { it in APP_BACKGROUND_STYLES } ?: "MEDIUM"
        // With no signed-in user there is no fallback, so the selection is dropped.
        val writableKey = visualSettingsKey.takeIf { loginUiStateOf(loginUiState).signedInRole != null }
        if (writableKey != null) {
            userSettingsPrefs!!.edit {
                // The background is stored per theme, so each theme keeps its own choice.
                putString("$writableKey:background:$effectiveAppTheme", cleanBackground)
            }
            setUserSettingsVersion(userSettingsVersion, userSettingsVersionOf(userSettingsVersion) + 1)
        }
    }

    private fun autoFullscreenToggled(
        userSettingsKey: String?,
        userSettingsPrefs: SharedPreferences?,
        userSettingsVersion: MutableIntState,
        enabled: Boolean,
    ) {
        // Without a user settings key, the toggle is ignored and nothing is persisted.
        if (userSettingsKey == null) return
        userSettingsPrefs!!.edit {
            putBoolean("$userSettingsKey:auto-fullscreen-map", enabled)
        }
        setUserSettingsVersion(userSettingsVersion, userSettingsVersionOf(userSettingsVersion) + 1)
    }

    private fun rotateMapToggled(
        userSettingsKey: String?,
        userSettingsPrefs: SharedPreferences?,
        userSettingsVersion: MutableIntState,
        enabled: Boolean,
    ) {
        if (userSettingsKey == null) return
        userSettingsPrefs!!.edit {
            putBoolean("$userSettingsKey:rotate-map", enabled)
        }
        setUserSettingsVersion(userSettingsVersion, userSettingsVersionOf(userSettingsVersion) + 1)
    }

    private fun keepScreenOnToggled(
        userSettingsKey: String?,
        userSettingsPrefs: SharedPreferences?,
        userSettingsVersion: MutableIntState,
        enabled: Boolean,
    ) {
        if (userSettingsKey == null) return
        userSettingsPrefs!!.edit {
            putBoolean("$userSettingsKey:keep-screen-on", enabled)
        }
        setUserSettingsVersion(userSettingsVersion, userSettingsVersionOf(userSettingsVersion) + 1)
    }

    private fun schedulerSoundToggled(
        visualSettingsKey: String?,
        loginUiState: androidx.compose.runtime.State<LoginUiState>,
        userSettingsPrefs: SharedPreferences?,
        userSettingsVersion: MutableIntState,
        enabled: Boolean
    ) {
        // Only the USER role can change scheduler sound; other roles and signed-out users return
        // here.
        val writableKey = visualSettingsKey.takeIf {
            loginUiStateOf(loginUiState).signedInRole == LoginRole.USER
        } ?: return
        userSettingsPrefs!!.edit {
            putBoolean("$writableKey:scheduler-sound", enabled)
        }
        setUserSettingsVersion(userSettingsVersion, userSettingsVersionOf(userSettingsVersion) + 1)
    }

    private fun appModeSelected(viewModel: PatrolViewModel, selectedAppMode: String) {
        markAppModeSelected()
        viewModel.updateAppMode(selectedAppMode)
    }

    private fun dismissPairingPrompt(enterprisePairingFlowState: MutableState<EnterprisePairingFlowState>) {
        setEnterprisePairingFlowState(
            enterprisePairingFlowState,
            dismissEnterprisePairingPrompt(enterprisePairingFlowStateOf(enterprisePairingFlowState))
        )
    }

    private fun startPairingScan(enterprisePairingFlowState: MutableState<EnterprisePairingFlowState>) {
        setEnterprisePairingFlowState(
            enterprisePairingFlowState,
            startEnterprisePairingQrScanner(enterprisePairingFlowStateOf(enterprisePairingFlowState))
        )
        // The flow state is reset only when the scan ends without submitting a pairing. A
        // submitted pairing leaves the state for the pairing flow to advance.
        startEnterprisePairingQrScan { pairingSubmitted ->
            if (!pairingSubmitted) {
                setEnterprisePairingFlowState(
                    enterprisePairingFlowState,
                    finishEnterprisePairingQrScannerWithoutPairing(enterprisePairingFlowStateOf(enterprisePairingFlowState))
                )
            }
        }
    }

    private fun onPairingPromptDismissed(enterprisePairingFlowState: MutableState<EnterprisePairingFlowState>) {
        // When pairing is required, dismissing the prompt closes the whole task instead of just
        // hiding it.
        if (enterprisePairingFlowStateOf(enterprisePairingFlowState).pairingRequired) {
            finishAndRemoveTask()
        } else {
            setEnterprisePairingFlowState(
                enterprisePairingFlowState,
                dismissEnterprisePairingPrompt(enterprisePairingFlowStateOf(enterprisePairingFlowState))
            )
        }
    }

    internal fun mobileText(text: String): String {
        // Falls back to the device language when the view model or its admin state is not
        // available yet.
        val translationLanguage = patrolViewModel?.adminUiState?.value?.appLanguageCode
            ?: Locale.getDefault().language
        return GuardTranslations.translate(text, translationLanguage)
    }

    override fun onResume() {
        super.onResume()
        startOrientationTracking()
        runtimeAccessVersion += 1
        maybeRunRequiredSetup()
        // Android requires NFC foreground dispatch to be enabled while resumed and disabled in
        // onPause.
        enableNfcForegroundDispatch()
        // Handles the current intent, which onNewIntent keeps up to date through setIntent.
        handleNfcIntent(intent)
    }

    override fun onPause() {
        // Scans, NFC dispatch and GPS updates are stopped before super.onPause so nothing runs
        // while the activity is in the background.
        patrolViewModel?.cancelLoginMethodScan()
        disableNfcForegroundDispatch()
        stopOrientationTracking()
        stopCheckpointGpsCapture()
        stopPatrolGpsSignalUpdates()
        super.onPause()
    }

    override fun onDestroy() {
        stopOrientationTracking()
        stopPatrolGpsSignalUpdates()
        // Tone generators hold native resources. They are released and nulled so they are not used
        // after destroy.
        nfcToneGenerator?.release()
        nfcToneGenerator = null
        patrolToneGenerator?.release()
        patrolToneGenerator = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNfcIntent(intent)
    }
}
