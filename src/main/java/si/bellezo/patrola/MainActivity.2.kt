package si.bellezo.patrola

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.viewmodel.compose.viewModel
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.localization.GuardLanguage
import si.bellezo.patrola.ui.patrol.LoginRole
import si.bellezo.patrola.ui.patrol.PatrolRunState
import si.bellezo.patrola.ui.patrol.PatrolViewModel

class MainActivity : ComponentActivity() {
    private var patrolViewModel: PatrolViewModel? = null

    // Compose content of the activity: wires up the view model, starts the side effects
    // and lays out the main screen.
    @Composable
    private fun mainContent(
        savedInstanceState: Bundle?,
        database: PatrolaDatabase,
    ) {
        // Saved across recreation, so the launch brand decision is made once per instance state.
        val showLaunchBrand = rememberSaveable {
            initialBrandState(savedInstanceState, this)
        }
        val viewModel: PatrolViewModel = viewModel(
            factory = PatrolViewModel.Factory(database),
        )
        // Kept on the activity so code outside the composition can reach the same view model;
        // reassigned on every recomposition.
        patrolViewModel = viewModel
        // Keyed on the view model, so the launch intent is handled when this content first
        // composes, not on every recomposition.
        LaunchedEffect(viewModel) {
            handleNfcIntent(intent, viewModel)
            handleAppLinkIntent(intent, viewModel)
            handleAutomaticUserPairingIntent(intent, viewModel)
            handleRuntimeAccessIntent(intent)
        }
        val uiState by viewModel.uiState.collectAsState()
        val loginUiState by viewModel.loginUiState.collectAsState()
        val adminUiState by viewModel.adminUiState.collectAsState()
        LaunchedEffect(adminUiState.message) {
            // Only this exact message raises brightness to full; nothing here lowers it again.
            if (adminUiState.message == MAX_QR_FULLSCREEN_BRIGHTNESS_ONCE) {
                window.attributes = window.attributes.apply {
                    screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                }
            }
        }
        val allUsers by viewModel.users.collectAsState()
        val enterprisePairingSourceState by viewModel.enterprisePairingSourceState.collectAsState()
        val enterprisePairingFlowState = rememberSaveable { mutableStateOf(EnterprisePairingFlowState()) }
        val runtimeAccessVersion = getRuntimeAccessVersion()
        val appModeSelectionVersion = getAppModeSelectionVersion()
        // A negative selection version counts as no mode selected, whatever is stored.
        val hasSelectedStartupMode = appModeSelectionVersion >= 0 && hasSelectedAppMode()
        val context = androidx.compose.ui.platform.LocalContext.current
        // Keyed on whether any users exist rather than on the list itself, so edits to a non-empty
        // list do not restart pairing.
        LaunchedEffect(
            enterprisePairingSourceState,
            hasSelectedStartupMode,
            allUsers.isNotEmpty(),
        ) {
            pairingSourceEffect(
                hasSelectedStartupMode,
                enterprisePairingFlowState,
                enterprisePairingSourceState,
                allUsers,
            )
        }
        LaunchedEffect(enterprisePairingFlowState.value.requiredSystemSetupReady) {
            requiredSetupEffect(this, enterprisePairingFlowState)
        }
        val userSettingsPrefs = remember {
            context.getSharedPreferences("patrola_user_settings", Context.MODE_PRIVATE)
        }
        val settingsRole = loginUiState.signedInRole
        val settingsUserId = loginUiState.selectedUserId
        val settingsUserName = loginUiState.signedInName
        // Admins and signed-out sessions get no key. A user key prefers the id and falls back to
        // the name; id "42" gives "user:42", and with neither set the key is just "user:".
        val preferenceKey = remember(settingsRole, settingsUserId, settingsUserName) {
            when (settingsRole) {
                null -> null
                LoginRole.ADMIN -> null
                LoginRole.USER -> "user:" + (settingsUserId ?: settingsUserName.orEmpty())
            }
        }
        val lastNonAdminPreferenceKey = remember { mutableStateOf<String?>(null) }
        LaunchedEffect(preferenceKey) {
            userKeyEffect(preferenceKey, lastNonAdminPreferenceKey)
        }
        LaunchedEffect(settingsRole, uiState.runState, runtimeAccessVersion) {
            runtimeEffect(this, loginUiState, uiState)
        }
        // The cached fix is dropped whenever a patrol starts or stops or the selected user
        // changes.
        val cachedIdleGps = remember(
            uiState.runState is PatrolRunState.Active,
            loginUiState.selectedUserId,
        ) { mutableStateOf<IdleGpsReceiver.GpsData?>(null) }
        LaunchedEffect(
            uiState.runState is PatrolRunState.Active,
            loginUiState.selectedUserId,
            runtimeAccessVersion,
        ) {
            idleGpsEffect(uiState.runState is PatrolRunState.Active, this, cachedIdleGps)
        }
        // While an admin is signed in, the last user's key is reused, so background and scheduler
        // sound follow that user; the other settings fall back to their defaults.
        val settingsPreferenceKey = preferenceKey ?: lastNonAdminPreferenceKey.value
        // Incrementing this forces the remembered preference reads below to run again after
        // settings are written.
        val appThemeVersion = remember { mutableIntStateOf(0) }
        val currentAppTheme = "PATROLA"
        val currentAppBackground = remember(
            settingsPreferenceKey,
            appThemeVersion.intValue,
        ) {
            // Read from "<key>:background:PATROLA"; a missing or unlisted value falls back to
            // "MEDIUM".
            settingsPreferenceKey
                ?.let { userSettingsPrefs.getString("$it:background:$currentAppTheme", null) }
                ?.takeIf(APP_BACKGROUND_STYLES::contains)
                ?: "MEDIUM"
        }
        LaunchedEffect(preferenceKey) {
            userPrefsEffect(preferenceKey, userSettingsPrefs)
        }
        val notificationPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { },
        )
        LaunchedEffect(uiState.alarmEnabled) {
            reminderEffect(
                context,
                userSettingsPrefs,
                notificationPermissionLauncher,
                uiState,
            )
        }
        val autoFullscreenMapEnabled = remember(preferenceKey, appThemeVersion.intValue) {
            preferenceKey
                ?.let { userSettingsPrefs.getBoolean("$it:auto-fullscreen-map", false) }
                ?: false
        }
        val schedulerSoundEnabled = remember(
            settingsPreferenceKey,
            appThemeVersion.intValue,
        ) {
            settingsPreferenceKey
                ?.let { userSettingsPrefs.getBoolean("$it:scheduler-sound", true) }
                ?: true
        }
        val rotateMapEnabled = remember(preferenceKey, appThemeVersion.intValue) {
            preferenceKey
                ?.let { userSettingsPrefs.getBoolean("$it:rotate-map", true) }
                ?: true
        }
        val keepScreenOnEnabled = remember(preferenceKey, appThemeVersion.intValue) {
            preferenceKey
                ?.let { userSettingsPrefs.getBoolean("$it:keep-screen-on", false) }
                ?: false
        }
        // The screen stays on only for a signed-in user who enabled it, and only while a patrol is
        // active.
        val shouldKeepPatrolScreenOn = preferenceKey != null &&
            keepScreenOnEnabled &&
            uiState.runState is PatrolRunState.Active
        DisposableEffect(shouldKeepPatrolScreenOn) {
            patrolScreenEffect(shouldKeepPatrolScreenOn, this)
        }
        val alwaysUseDarkTheme = false
        val adminLanguageCode = adminUiState.appLanguageCode
        GuardLanguage(languageCode = adminLanguageCode) {
        mainScreen(
            alwaysUseDarkTheme,
            this,
            hasSelectedStartupMode,
            showLaunchBrand,
            enterprisePairingFlowState,
            enterprisePairingSourceState,
            viewModel,
            uiState.runState is PatrolRunState.Active,
            rotateMapEnabled,
            runtimeAccessVersion,
            uiState,
            settingsPreferenceKey,
            loginUiState,
            userSettingsPrefs,
            autoFullscreenMapEnabled,
            preferenceKey,
            schedulerSoundEnabled,
            keepScreenOnEnabled,
            currentAppTheme,
            currentAppBackground,
            cachedIdleGps,
            adminUiState,
            allUsers,
            appThemeVersion,
        )
        } // GuardLanguage
    }

}
