package si.bellezo.patrola

import android.content.SharedPreferences
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.ui.patrol.AdminUiState
import si.bellezo.patrola.ui.patrol.EnterprisePairingSourceState
import si.bellezo.patrola.ui.patrol.LoginUiState
import si.bellezo.patrola.ui.patrol.PatrolUiState
import si.bellezo.patrola.ui.patrol.PatrolViewModel
import si.bellezo.patrola.ui.patrol.UserUiModel
import si.bellezo.patrola.ui.theme.PatrolaTheme

// Helper functions that read and write the state holders used by the activity's Compose
// screen, plus the composable content that wraps the patrol screen in the app theme.
class MainActivity : ComponentActivity() {
    private fun readShowLaunchBrand(state: MutableState<Boolean>): Boolean = state.value

    /**
     * Writing a value that differs from the current one triggers recomposition of every reader.
     */
    private fun writeShowLaunchBrand(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    // The launch brand is shown only on a fresh launch from the launcher.
    private fun createShowLaunchBrandState(savedInstanceState: Bundle?, activity: MainActivity): MutableState<Boolean> =
        mutableStateOf(savedInstanceState == null && activity.intent.action == "android.intent.action.MAIN")

    /**
     * Reading value during composition subscribes the caller to recomposition when the state
     * changes.
     */
    private fun readUiState(state: State<PatrolUiState>): PatrolUiState = state.value

    private fun readLoginUiState(state: State<LoginUiState>): LoginUiState = state.value

    private fun readAdminUiState(state: State<AdminUiState>): AdminUiState = state.value

    private fun readLoginUsers(state: State<List<UserUiModel>>): List<UserUiModel> = state.value

    private fun readEnterprisePairingSourceState(state: State<EnterprisePairingSourceState>): EnterprisePairingSourceState = state.value

    private fun readEnterprisePairingFlowState(state: MutableState<EnterprisePairingFlowState>): EnterprisePairingFlowState = state.value

    private fun writeEnterprisePairingFlowState(state: MutableState<EnterprisePairingFlowState>, value: EnterprisePairingFlowState) {
        state.value = value
    }

    /**
     * Returns a new holder with default values on every call, so the flow state survives
     * recomposition only if the caller keeps the same holder.
     */
    private fun createEnterprisePairingFlowState(): MutableState<EnterprisePairingFlowState> =
        mutableStateOf(EnterprisePairingFlowState())

    private fun readLastVisualSettingsKey(state: MutableState<String>): String = state.value

    private fun writeLastVisualSettingsKey(state: MutableState<String>, value: String) {
        state.value = value
    }

    private fun readIdleGpsSample(state: MutableState<GpsLocationSample>): GpsLocationSample = state.value

    private fun writeIdleGpsSample(state: MutableState<GpsLocationSample>, value: GpsLocationSample) {
        state.value = value
    }

    /**
     * Uses intValue, which reads the Int without boxing.
     */
    private fun readUserSettingsVersion(state: MutableIntState): Int = state.intValue

    private fun writeUserSettingsVersion(state: MutableIntState, value: Int) {
        state.intValue = value
    }

    // Callback that ignores the toggled value.
    private fun ignoreToggle(enabled: Boolean) = Unit

    /**
     * Sets or clears the keep-screen-on window flag to match keepPatrolScreenOn. When the effect's
     * key changes, Compose runs the old onDispose before this body, so the flag is cleared and
     * then set again only if still wanted.
     */
    private fun DisposableEffectScope.applyKeepScreenOn(
        keepPatrolScreenOn: Boolean,
        activity: MainActivity
    ): DisposableEffectResult {
        if (keepPatrolScreenOn) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Clears the flag when the effect leaves composition, so the screen does not stay on after
        // the patrol screen is gone.
        return onDispose {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    @Composable
    private fun PatrolContent(
        lightSystemBars: Boolean,
        activity: MainActivity,
        appModeAlreadySelected: Boolean,
        showLaunchBrand: MutableState<Boolean>,
        enterprisePairingFlowState: MutableState<EnterprisePairingFlowState>,
        enterprisePairingSourceState: State<EnterprisePairingSourceState>,
        viewModel: PatrolViewModel,
        patrolActive: Boolean,
        rotateMap: Boolean,
        accessVersion: Int,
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
        idleGpsSample: MutableState<GpsLocationSample>,
        adminUiState: State<AdminUiState>,
        loginUsers: State<List<UserUiModel>>,
        userSettingsVersion: MutableIntState
    ) {
        // Uses the dark theme exactly when the system bars are not light.
        PatrolaTheme(!lightSystemBars) {
            // Passes the state holders themselves rather than their values, so each value is read
            // inside MainScreenContent where it is used.
            MainScreenContent(
                activity,
                appModeAlreadySelected,
                showLaunchBrand,
                lightSystemBars,
                enterprisePairingFlowState,
                enterprisePairingSourceState,
                viewModel,
                patrolActive,
                rotateMap,
                accessVersion,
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
                idleGpsSample,
                adminUiState,
                loginUsers,
                userSettingsVersion
            )
        }
    }
}
