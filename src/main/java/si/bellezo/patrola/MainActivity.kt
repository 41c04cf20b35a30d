/*
 * Hosts the patrol app's single Compose screen and connects it to the phone's hardware: NFC tags,
 * location, the rotation sensor and notification tones. onCreate composes mainContent, which
 * collects the PatrolViewModel flows, derives per-user settings from SharedPreferences and runs
 * effects that start or stop GPS updates, drive the Enterprise pairing prompt and gate the
 * required setup. appContent then shows the launch brand, a blank setup wait with the pairing
 * dialog, or PatrolaApp wired with callbacks back into this activity. NFC tags arrive by
 * foreground dispatch through onNewIntent and are routed by sign-in role in handleNfcIntent. Three
 * location paths share the activity's fields: continuous patrol signal updates, a best-of
 * checkpoint capture, and a one-shot fix for each patrol NFC scan, all started or stopped around
 * onResume and onPause.
 */
package si.bellezo.patrola

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.data.repository.PhoneIdentity
import si.bellezo.patrola.localization.GuardLanguage
import si.bellezo.patrola.localization.GuardTranslations
import si.bellezo.patrola.ui.patrol.AdminUiState
import si.bellezo.patrola.ui.patrol.EnterprisePairingSourceState
import si.bellezo.patrola.ui.patrol.LoginRole
import si.bellezo.patrola.ui.patrol.LoginUiState
import si.bellezo.patrola.ui.patrol.PatrolRunState
import si.bellezo.patrola.ui.patrol.PatrolUiState
import si.bellezo.patrola.ui.patrol.PatrolViewModel
import si.bellezo.patrola.ui.patrol.UserUiModel
import si.bellezo.patrola.ui.theme.PatrolaTheme

@Suppress("DEPRECATION")
class MainActivity : ComponentActivity() {
    /**
     * Compass heading from the rotation sensor, kept in the range 0 up to but not including 360
     * degrees; null until the first sensor event. PatrolaApp receives it only when map rotation is
     * on, otherwise a fixed 0.
     */
    private var deviceHeadingDegrees by mutableStateOf<Float?>(null)
    /**
     * Accuracy in metres of the latest patrol signal fix or NFC-scan capture; set to null whenever
     * location is unavailable, the updates fail or stop, or a fix carries no accuracy.
     */
    private var patrolGpsAccuracyMeters by mutableStateOf<Float?>(null)
    /**
     * Latest fix from the patrol signal updates, shown as the device position while an admin is
     * signed in; cleared by stopPatrolGpsSignalUpdates.
     */
    private var adminGpsSample by mutableStateOf<GpsLocationSample?>(null)
    /**
     * What the checkpoint wizard shows about the running capture; stopCheckpointGpsCapture resets
     * it to the default value.
     */
    private var checkpointGpsCaptureState by mutableStateOf(CheckpointGpsCaptureUiState())
    /**
     * An outdoor checkpoint fix worse than 30 m, held until weakCheckpointGpsConfirmed saves it or
     * clearPendingWeakGpsSample or cancelCheckpointEdit discards it.
     */
    private var pendingWeakCheckpointGpsSample by mutableStateOf<GpsLocationSample?>(null)
    /**
     * Compose mirror of the stored mode-selection flag: SharedPreferences cannot be observed by
     * Compose, so markAppModeSelected bumps this counter and mainContent reads it to recompose.
     */
    private var appModeSelectionVersion by mutableIntStateOf(0)
    /**
     * Together with hasOpenedLocationSettings, makes ensureRequiredSystemAccess open each settings
     * screen at most once while that feature stays off; the flag resets as soon as the feature is
     * seen on.
     */
    private var hasOpenedNfcSettings by mutableStateOf(false)
    private var hasOpenedLocationSettings by mutableStateOf(false)
    // Bumped whenever runtime access (permissions, system settings) may have changed.
    private var runtimeAccessVersion by mutableIntStateOf(0)
    /**
     * Handles of the checkpoint capture: the platform listener and the fused client and callback
     * are non-null only while a capture runs, and stopCheckpointGpsCapture uses them to
     * unregister. checkpointGpsBestSample is a plain field, so only checkpointGpsCaptureState
     * reaches the UI.
     */
    private var checkpointGpsCaptureListener: LocationListener? = null
    private var checkpointFusedLocationClient: FusedLocationProviderClient? = null
    private var checkpointFusedLocationCallback: LocationCallback? = null
    private var checkpointGpsBestSample: GpsLocationSample? = null

    /**
     * A non-null listener means orientation tracking is registered; startOrientationTracking
     * checks it to avoid registering twice.
     */
    private var orientationSensorManager: SensorManager? = null
    private var orientationSensorListener: SensorEventListener? = null
    /**
     * Null on phones without NFC; every NFC path checks it before use.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Created on first use by the tone methods and released in onDestroy; NFC sounds and patrol
     * sounds use separate generators.
     */
    private var nfcToneGenerator: ToneGenerator? = null
    private var patrolToneGenerator: ToneGenerator? = null
    /**
     * The callback doubles as the running flag for startPatrolGpsSignalUpdates, so repeated calls
     * from runtimeEffect do not register a second time.
     */
    private var patrolSignalFusedLocationClient: FusedLocationProviderClient? = null
    private var patrolSignalFusedLocationCallback: LocationCallback? = null
    /**
     * True from launching the location permission dialog until its result arrives, so
     * ensureRequiredRuntimeAccess does not stack a second dialog.
     */
    private var locationPermissionRequestActive = false
    /**
     * Stays false until requiredSetupEffect calls allowRequiredSystemSetup; until then
     * maybeRunRequiredSetup, also called from onCreate and onResume, returns at once, so no dialog
     * or settings screen opens before the composition's effects have run.
     */
    private var requiredSystemSetupAllowed = false
    /**
     * Guards startEnterprisePairingQrScan against opening a second scanner while one is open;
     * cleared in the scan's complete listener.
     */
    private var enterprisePairingQrScanActive = false
    /**
     * Lazy, because getSharedPreferences needs the activity's context, which is not attached yet
     * while fields are initialised.
     */
    private val setupPrefs by lazy { getSharedPreferences(SETUP_PREFS_NAME, MODE_PRIVATE) }
    /**
     * Set on each composition of mainContent and null before the first one, so the NFC, intent and
     * text helpers that run outside Compose must cope with its absence.
     */
    private var patrolViewModel: PatrolViewModel? = null
    /**
     * Registered as a field initialiser because activity result launchers must be registered
     * before the activity starts. The grant result itself is ignored: bumping runtimeAccessVersion
     * makes every reader re-check the permission.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            locationPermissionRequestActive = false
            // Recompute after the Android dialog closes.
            runtimeAccessVersion += 1
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Obtained once here and handed to the view model factory.
        val database = PatrolaDatabase.getInstance(applicationContext)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        setContent {
            mainContent(savedInstanceState, database)
        }
        // On a fresh activity requiredSystemSetupAllowed is still false here, so this call
        // returns; the setup really runs when requiredSetupEffect allows it, and again on each
        // onResume.
        maybeRunRequiredSetup()
    }

    // Compose content of the activity: wires up the view model, starts the side effects
    // and lays out the main screen.
    @Composable
    private fun mainContent(
        savedInstanceState: Bundle?,
        database: PatrolaDatabase,
    ) {
        // Saved across recreation, so the launch brand shows on the first launch and not again
        // after a rotation.
        val showLaunchBrand = rememberSaveable {
            createShowLaunchBrandState(savedInstanceState, this)
        }
        // Scoped to the activity, so the same view model survives recompositions and configuration
        // changes; the factory supplies the database.
        val viewModel: PatrolViewModel = viewModel(
            factory = PatrolViewModel.Factory(database),
        )
        // Published on every composition so code outside Compose (NFC, intents, location
        // callbacks, mobileText) can reach the view model.
        patrolViewModel = viewModel
        // Runs once per view model. patrolViewModel is already set, which handleNfcIntent needs;
        // the launch intent is checked for an NFC tag, a pairing link, an automatic pairing
        // payload and a runtime-access request, and only then does the login method refresh loop
        // start. Each handler clears the intent action it consumes.
        LaunchedEffect(viewModel) {
            handleNfcIntent(intent)
            handleAppLinkIntent(intent, viewModel)
            handleAutomaticUserPairingIntent(intent, viewModel)
            handleRuntimeAccessIntent(intent)
            LoginMethodRefreshLoop(this@MainActivity, viewModel).run()
        }
        val uiState by viewModel.uiState.collectAsState()
        val loginUiState by viewModel.loginUiState.collectAsState()
        val adminUiState by viewModel.adminUiState.collectAsState()
        // Brightness is only raised here, on that one admin message; this effect never lowers it
        // again.
        LaunchedEffect(adminUiState.message) {
            if (adminUiState.message == MAX_QR_FULLSCREEN_BRIGHTNESS_ONCE) {
                window.attributes = window.attributes.apply {
                    screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                }
            }
        }
        val allUsers by viewModel.users.collectAsState()
        val enterprisePairingSourceState by viewModel.enterprisePairingSourceState.collectAsState()
        val enterprisePairingFlowState = rememberSaveable { mutableStateOf(EnterprisePairingFlowState()) }
        // Reading these state-backed fields into locals subscribes this composition, so a bump
        // from onResume, the permission result or markAppModeSelected recomposes it.
        val runtimeAccessVersion = this.runtimeAccessVersion
        val appModeSelectionVersion = this.appModeSelectionVersion
        // The counter starts at zero and is only incremented, so the comparison holds; reading it
        // is what makes hasSelectedAppMode run again after each mode selection.
        val hasSelectedStartupMode = appModeSelectionVersion >= 0 && hasSelectedAppMode()
        val context = androidx.compose.ui.platform.LocalContext.current
        // Keyed so the pairing decision is recomputed when the source state changes, when the mode
        // becomes selected, and when the user list turns empty or non-empty.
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
        // Runs with the key false on the first composition; once it sets the flag, the relaunch
        // for the new key returns at once.
        LaunchedEffect(enterprisePairingFlowState.value.requiredSystemSetupReady) {
            requiredSetupEffect(this, enterprisePairingFlowState)
        }
        // Separate from setupPrefs: holds per-user display settings under keys that start with the
        // preference key.
        val userSettingsPrefs = remember {
            context.getSharedPreferences("patrola_user_settings", Context.MODE_PRIVATE)
        }
        val settingsRole = loginUiState.signedInRole
        val settingsUserId = loginUiState.selectedUserId
        val settingsUserName = loginUiState.signedInName
        // Only a signed-in user gets a key; admins and signed-out sessions get null. The id wins
        // over the name: id 42 gives "user:42", no id and name "guard1" give "user:guard1", and
        // both missing give "user:".
        val preferenceKey = remember(settingsRole, settingsUserId, settingsUserName) {
            when (settingsRole) {
                null -> null
                LoginRole.ADMIN -> null
                LoginRole.USER -> "user:" + (settingsUserId ?: settingsUserName.orEmpty())
            }
        }
        // Held with remember, so it lasts only as long as this composition and is null again after
        // recreation.
        val lastNonAdminPreferenceKey = remember { mutableStateOf<String?>(null) }
        LaunchedEffect(preferenceKey) {
            userKeyEffect(preferenceKey, lastNonAdminPreferenceKey)
        }
        // Keyed on the access version too, so patrol updates start as soon as permission or
        // location becomes available.
        LaunchedEffect(settingsRole, uiState.runState, runtimeAccessVersion) {
            runtimeEffect(this, loginUiState, uiState)
        }
        // Reset to null whenever a patrol starts or ends or another user is selected, so an
        // earlier idle fix is not shown for the new situation.
        val cachedIdleGps = remember(
            uiState.runState is PatrolRunState.Active,
            loginUiState.selectedUserId,
        ) { mutableStateOf<GpsLocationSample?>(null) }
        // Same keys plus the access version, so a newly granted permission fills the idle
        // position.
        LaunchedEffect(
            uiState.runState is PatrolRunState.Active,
            loginUiState.selectedUserId,
            runtimeAccessVersion,
        ) {
            idleGpsEffect(uiState.runState is PatrolRunState.Active, this, cachedIdleGps)
        }
        // Admins and signed-out sessions keep the last user's visual settings: after user 7 signs
        // out, preferenceKey is null but this stays "user:7". It is null only until a user has
        // signed in during this composition.
        val settingsPreferenceKey = preferenceKey ?: lastNonAdminPreferenceKey.value
        // Bumped after every write to userSettingsPrefs; as a remember key it makes the derived
        // settings below re-read the preferences.
        val userSettingsVersion = remember { mutableIntStateOf(0) }
        // The theme themeSelected saved for the user, else the app's own.
        val currentAppTheme = remember(settingsPreferenceKey, userSettingsVersion.intValue, uiState.appTheme) {
            settingsPreferenceKey?.let { userSettingsPrefs.getString("$it:theme", null) } ?: uiState.appTheme
        }
        // Keyed on the theme, so switching theme also switches to that theme's stored background,
        // and backgroundSelected writes under the theme that is current.
        val currentAppBackground = remember(
            settingsPreferenceKey,
            userSettingsVersion.intValue,
            currentAppTheme,
        ) {
            // Read from "<key>:background:<theme>"; a missing or unlisted value falls back to
            // "MEDIUM".
            settingsPreferenceKey
                ?.let { userSettingsPrefs.getString("$it:background:$currentAppTheme", null) }
                ?.takeIf(APP_BACKGROUND_STYLES::contains)
                ?: "MEDIUM"
        }
        LaunchedEffect(preferenceKey) {
            userPrefsEffect(preferenceKey, userSettingsPrefs)
        }
        // The grant result needs no handling; reminderEffect checks the permission again the next
        // time it runs.
        val notificationPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { },
        )
        // Re-checked whenever alarms are switched, so the permission is asked for when they turn
        // on.
        LaunchedEffect(uiState.alarmEnabled) {
            reminderEffect(
                context,
                userSettingsPrefs,
                notificationPermissionLauncher,
                uiState,
            )
        }
        // This one and the two below read preferenceKey, not the fallback, so they apply only to a
        // signed-in user; otherwise they take the defaults shown: auto fullscreen off, map
        // rotation on, keep screen on off.
        val autoFullscreenMapEnabled = remember(preferenceKey, userSettingsVersion.intValue) {
            preferenceKey
                ?.let { userSettingsPrefs.getBoolean("$it:auto-fullscreen-map", false) }
                ?: false
        }
        // Uses settingsPreferenceKey, so an admin or signed-out session follows the last user's
        // choice; default on.
        val schedulerSoundEnabled = remember(
            settingsPreferenceKey,
            userSettingsVersion.intValue,
        ) {
            settingsPreferenceKey
                ?.let { userSettingsPrefs.getBoolean("$it:scheduler-sound", true) }
                ?: true
        }
        val rotateMapEnabled = remember(preferenceKey, userSettingsVersion.intValue) {
            preferenceKey
                ?.let { userSettingsPrefs.getBoolean("$it:rotate-map", true) }
                ?: true
        }
        val keepScreenOnEnabled = remember(preferenceKey, userSettingsVersion.intValue) {
            preferenceKey
                ?.let { userSettingsPrefs.getBoolean("$it:keep-screen-on", false) }
                ?: false
        }
        // The screen is kept on only for a signed-in user who enabled the setting, and only while
        // a patrol runs.
        val shouldKeepPatrolScreenOn = preferenceKey != null &&
            keepScreenOnEnabled &&
            uiState.runState is PatrolRunState.Active
        // Keyed on the boolean: when it changes, the old effect's onDispose clears the flag before
        // the new effect sets it again if needed.
        DisposableEffect(shouldKeepPatrolScreenOn) {
            applyKeepScreenOn(shouldKeepPatrolScreenOn, this@MainActivity)
        }
        // Fixed to false: PatrolaTheme receives its negation, and appContent sets both bar
        // appearances to the non-light form.
        val lightSystemBars = false
        val adminLanguageCode = adminUiState.appLanguageCode
        GuardLanguage(languageCode = adminLanguageCode) {
        // The changing states go in through rememberUpdatedState holders, so callbacks created
        // further down read the latest values when they run.
        PatrolContent(
            lightSystemBars,
            this,
            hasSelectedStartupMode,
            showLaunchBrand,
            enterprisePairingFlowState,
            rememberUpdatedState(enterprisePairingSourceState),
            viewModel,
            uiState.runState is PatrolRunState.Active,
            rotateMapEnabled,
            runtimeAccessVersion,
            rememberUpdatedState(uiState),
            settingsPreferenceKey,
            rememberUpdatedState(loginUiState),
            userSettingsPrefs,
            autoFullscreenMapEnabled,
            preferenceKey,
            schedulerSoundEnabled,
            keepScreenOnEnabled,
            currentAppTheme,
            currentAppBackground,
            cachedIdleGps,
            rememberUpdatedState(adminUiState),
            rememberUpdatedState(allUsers),
            userSettingsVersion,
        )
        } // GuardLanguage
    }

    // Turns the view model's pairing source into the blocking pairing prompt: the first
    // enrollment once while the phone has no sync token, a re-enrollment for each new request,
    // and the prompt again after a pairing attempt that left the phone without a token.
    private fun pairingSourceEffect(
        hasSelectedStartupMode: Boolean,
        enterprisePairingFlowState: MutableState<EnterprisePairingFlowState>,
        sourceState: EnterprisePairingSourceState,
        allUsers: List<UserUiModel>,
    ) {
        // Gathers everything the decision needs into one value.
        val input = EnterprisePairingFlowInput(
            startupInitialized = sourceState.startupInitialized,
            appModeSelected = hasSelectedStartupMode,
            appMode = sourceState.appMode,
            syncTokenSaved = sourceState.syncTokenSaved,
            pairingInProgress = sourceState.pairingInProgress,
            pairingCompletionId = sourceState.pairingCompletionId,
            reenrollmentRequestId = sourceState.reenrollmentRequestId,
            hasUsers = allUsers.isNotEmpty(),
        )
        // Nothing is decided before a mode is chosen and the stored state is loaded, nor while a
        // pairing runs.
        if (!input.startupInitialized || !input.appModeSelected || input.pairingInProgress) return
        // The previous decisions: which re-enrollment requests and pairing completions were
        // already answered, and the prompt now open.
        val state = enterprisePairingFlowStateOf(enterprisePairingFlowState)
        val unpaired = !input.syncTokenSaved
        // Without a token and without users the phone cannot be used, so the prompt offers Exit.
        val next = state.copy(
            firstEnrollmentHandled = true,
            handledReenrollmentRequestId = input.reenrollmentRequestId,
            handledPairingCompletionId = input.pairingCompletionId,
            pairingRequired = unpaired && !input.hasUsers,
        )
        // The first matching case wins. Handled re-enrollment id 0 with input 1 gives REENROLLMENT
        // even on a paired phone; a fresh unpaired phone gives FIRST_ENROLLMENT; a completion id
        // moving from 2 to 3 gives the kind from pairingPromptKind while still unpaired and clears
        // the prompt once paired; otherwise the open prompt stays. Since next marks every id
        // handled, a rerun with the same input keeps the prompt as it is.
        val prompt = when {
            input.reenrollmentRequestId > state.handledReenrollmentRequestId -> EnterprisePairingPromptKind.REENROLLMENT
            !state.firstEnrollmentHandled && unpaired -> EnterprisePairingPromptKind.FIRST_ENROLLMENT
            input.pairingCompletionId > state.handledPairingCompletionId -> if (unpaired) pairingPromptKind(next) else null
            else -> state.activePrompt
        }
        // Writes the handled ids and the prompt together, so each request or completion raises its
        // prompt once.
        setEnterprisePairingFlowState(enterprisePairingFlowState, next.copy(activePrompt = prompt))
    }

    // Lets the required setup run (location permission, NFC and location settings) and marks it
    // ready, which ends the blank setup wait in appContent.
    private fun requiredSetupEffect(
        scope: CoroutineScope,
        enterprisePairingFlowState: MutableState<EnterprisePairingFlowState>,
    ) {
        // Once ready, nothing more happens here; only the first run allows the setup.
        if (enterprisePairingFlowStateOf(enterprisePairingFlowState).requiredSystemSetupReady) return
        // Allowed before the flag is set, so the permission dialog and settings screens are
        // requested before the blank wait gives way to the app.
        allowRequiredSystemSetup()
        setEnterprisePairingFlowState(
            enterprisePairingFlowState,
            enterprisePairingFlowStateOf(enterprisePairingFlowState).copy(requiredSystemSetupReady = true)
        )
    }

    // Remembers the last signed-in user's key; admins and signed-out sessions keep the previous one.
    private fun userKeyEffect(preferenceKey: String?, lastNonAdminPreferenceKey: MutableState<String?>) {
        if (preferenceKey != null) writeLastVisualSettingsKey(lastNonAdminPreferenceKey, preferenceKey)
    }

    // Patrol GPS signal updates run while an admin is signed in and during a user's patrol; the
    // idle guard's position comes from idleGpsEffect.
    private fun runtimeEffect(scope: CoroutineScope, loginUiState: LoginUiState, uiState: PatrolUiState) {
        val role = loginUiState.signedInRole
        if (role == LoginRole.ADMIN || (role == LoginRole.USER && uiState.runState is PatrolRunState.Active)) {
            startPatrolGpsSignalUpdates()
        } else {
            stopPatrolGpsSignalUpdates()
        }
    }

    // Outside a patrol, the last known fix stands in for the device position.
    private fun idleGpsEffect(
        patrolActive: Boolean,
        scope: CoroutineScope,
        cachedIdleGps: MutableState<GpsLocationSample?>,
    ) {
        // During a patrol the view model supplies the position, so nothing is cached.
        if (patrolActive) return
        // Only the last known fix, read once per key change; it is not refreshed while the screen
        // stays idle.
        writeIdleGpsSample(cachedIdleGps, currentCheckpointGpsSample())
    }

    // The reminder receiver reads the signed-in user's scheduler sound under this key.
    private fun userPrefsEffect(preferenceKey: String?, userSettingsPrefs: SharedPreferences) {
        // Signed-out and admin sessions leave the stored key at the last user's.
        if (preferenceKey == null) return
        userSettingsPrefs.edit { putString("reminder-user-key", preferenceKey) }
    }

    // With patrol alarms on, reminders arrive as notifications, which API 33 and later must allow.
    private fun reminderEffect(
        context: Context,
        userSettingsPrefs: SharedPreferences,
        notificationPermissionLauncher: ActivityResultLauncher<String>,
        uiState: PatrolUiState,
    ) {
        // Older versions need no runtime permission for notifications.
        if (!uiState.alarmEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // Asked each time the effect runs with alarms on while the permission is still missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Helper functions that read and write the state holders used by the activity's Compose
    // screen, plus the composable content that wraps the patrol screen in the app theme.
    private fun readShowLaunchBrand(state: MutableState<Boolean>): Boolean = state.value

    private fun writeShowLaunchBrand(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    // The launch brand is shown only on a fresh launch from the launcher.
    private fun createShowLaunchBrandState(savedInstanceState: Bundle?, activity: MainActivity): MutableState<Boolean> =
        mutableStateOf(savedInstanceState == null && activity.intent.action == "android.intent.action.MAIN")

    private fun patrolUiStateOf(state: State<PatrolUiState>): PatrolUiState = state.value

    private fun loginUiStateOf(state: State<LoginUiState>): LoginUiState = state.value

    private fun readAdminUiState(state: State<AdminUiState>): AdminUiState = state.value

    private fun readLoginUsers(state: State<List<UserUiModel>>): List<UserUiModel> = state.value

    private fun readEnterprisePairingSourceState(state: State<EnterprisePairingSourceState>): EnterprisePairingSourceState = state.value

    private fun enterprisePairingFlowStateOf(state: MutableState<EnterprisePairingFlowState>): EnterprisePairingFlowState = state.value

    private fun setEnterprisePairingFlowState(state: MutableState<EnterprisePairingFlowState>, value: EnterprisePairingFlowState) {
        state.value = value
    }

    private fun createEnterprisePairingFlowState(): MutableState<EnterprisePairingFlowState> =
        mutableStateOf(EnterprisePairingFlowState())

    private fun readLastVisualSettingsKey(state: MutableState<String?>): String? = state.value

    private fun writeLastVisualSettingsKey(state: MutableState<String?>, value: String?) {
        state.value = value
    }

    private fun readIdleGpsSample(state: MutableState<GpsLocationSample?>): GpsLocationSample? = state.value

    private fun writeIdleGpsSample(state: MutableState<GpsLocationSample?>, value: GpsLocationSample?) {
        state.value = value
    }

    private fun userSettingsVersionOf(state: MutableIntState): Int = state.intValue

    private fun setUserSettingsVersion(state: MutableIntState, value: Int) {
        state.intValue = value
    }

    // Callback that ignores the toggled value.
    private fun ignoreToggle(enabled: Boolean) = Unit

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON to match the flag; the returned dispose clears it, so
     * leaving the composition or changing the key never leaves the screen held on.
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
        return onDispose {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Wraps appContent in the app theme, which receives the negation of lightSystemBars.
     */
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
        visualSettingsKey: String?,
        loginUiState: State<LoginUiState>,
        userSettingsPrefs: SharedPreferences,
        effectiveAutoFullscreenMap: Boolean,
        userSettingsKey: String?,
        effectiveSchedulerSoundEnabled: Boolean,
        keepScreenOn: Boolean,
        effectiveAppTheme: String,
        effectiveAppBackground: String,
        idleGpsSample: MutableState<GpsLocationSample?>,
        adminUiState: State<AdminUiState>,
        loginUsers: State<List<UserUiModel>>,
        userSettingsVersion: MutableIntState
    ) {
        PatrolaTheme(!lightSystemBars) {
            // Passes the state holders themselves rather than their values, so each value is read
            // inside appContent where it is used.
            appContent(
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

    /**
     * Chooses what fills the window: the launch brand first; then, once a mode is chosen, a blank
     * wait while startup loads, setup is not ready or a pairing prompt is open; otherwise the
     * patrol screen. Before a mode is chosen there is no wait, and the patrol screen shows its
     * mode selection instead.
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
        visualSettingsKey: String?,
        loginUiState: State<LoginUiState>,
        userSettingsPrefs: SharedPreferences,
        effectiveAutoFullscreenMap: Boolean,
        userSettingsKey: String?,
        effectiveSchedulerSoundEnabled: Boolean,
        keepScreenOn: Boolean,
        effectiveAppTheme: String,
        effectiveAppBackground: String,
        idleGpsSample: MutableState<GpsLocationSample?>,
        adminUiState: State<AdminUiState>,
        loginUsers: State<List<UserUiModel>>,
        userSettingsVersion: MutableIntState
    ) {
        // A fixed colour behind the launch brand, the theme background afterwards.
        val systemBarColor = if (showLaunchBrand.value) {
            Color(0xFF121416)
        } else {
            MaterialTheme.colorScheme.background
        }
        // Runs after every successful composition, keeping the window bars in step with the
        // current colour.
        SideEffect {
            window.statusBarColor = systemBarColor.toArgb()
            window.navigationBarColor = systemBarColor.toArgb()

            // Keep status-bar icons readable against the active app background.
            val insetsController = WindowCompat.getInsetsController(
                window,
                window.decorView
            )
            insetsController.isAppearanceLightStatusBars = lightSystemBars
            insetsController.isAppearanceLightNavigationBars = lightSystemBars
        }
        val blockingPairingPrompt = enterprisePairingFlowState.value.activePrompt
        // Mode chosen, startup loaded and setup ready but activePrompt FIRST_ENROLLMENT gives
        // true, so only the dialog shows over a blank background.
        val waitingForPhoneSetup = appModeAlreadySelected &&
                (!enterprisePairingSourceState.value.startupInitialized ||
                        !enterprisePairingFlowState.value.requiredSystemSetupReady ||
                        blockingPairingPrompt != null)
        // onFinished clears the state, which recomposes into one of the other branches.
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
            // An empty background fills the screen while waiting.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
            )
            // Dismissing by back or an outside tap only hides the prompt; the dismiss button
            // leaves the app when pairing is required, since the phone then has neither a token
            // nor users.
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
                    onConfirm = { startPairingScan(enterprisePairingFlowState) },
                    dismissText = if (enterprisePairingFlowState.value.pairingRequired) "Exit" else "Cancel",
                    onDismiss = {
                        onPairingPromptDismissed(enterprisePairingFlowState)
                    }
                )
            }
        }
    }

    @Composable
    private fun patrolContent(
        viewModel: PatrolViewModel,
        patrolActive: Boolean,
        rotateMap: Boolean,
        accessVersion: Int,
        uiState: State<PatrolUiState>,
        visualSettingsKey: String?,
        loginUiState: State<LoginUiState>,
        userSettingsPrefs: SharedPreferences,
        effectiveAutoFullscreenMap: Boolean,
        userSettingsKey: String?,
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
        // Exposes the view model's position capture to checkpoint draft screens.
        val checkpointDraftPosition = remember(viewModel) { viewModel::correctCheckpointDraftPosition }
        // Checkpoint draft screens inside find the view model's correction function through
        // LocalCheckpointDraftPosition.
        CompositionLocalProvider(LocalCheckpointDraftPosition provides checkpointDraftPosition) {
            renderPatrolaContent(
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
        LoginMethodChangePrompt(viewModel = viewModel, patrolActive = uiState.value.runState is PatrolRunState.Active)
    }

    // Composes the patrol screen from the collected UI state, the GPS samples and the user settings.
    @Composable
    private fun renderPatrolaContent(
        patrolActive: Boolean,
        rotateMap: Boolean,
        accessVersion: Int,
        viewModel: PatrolViewModel,
        uiState: State<PatrolUiState>,
        visualSettingsKey: String?,
        loginUiState: State<LoginUiState>,
        userSettingsPrefs: SharedPreferences,
        effectiveAutoFullscreenMap: Boolean,
        userSettingsKey: String?,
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
                                    // Admins get the patrol signal fix; before the first fix both
                                    // coordinates are null.
                                    uiState.value.copy(
                                        deviceLatitude = adminGpsSample?.latitude,
                                        deviceLongitude = adminGpsSample?.longitude
                                    )
                                } else {
                                    // During a user's patrol the view model's own position is
                                    // shown unchanged.
                                    if (patrolActive) {
                                        uiState.value
                                    } else {
                                        // An idle user gets the cached last known fix, or no
                                        // position when there is none.
                                        uiState.value.copy(
                                            deviceLatitude = idleGpsSample.value?.latitude,
                                            deviceLongitude = idleGpsSample.value?.longitude
                                        )
                                    }
                                }
                                // The access checks read accessVersion, so each bump recomposes
                                // and re-reads NFC, permission and location state; the heading is
                                // fixed at 0 when map rotation is off.
                                PatrolaApp(
                                    viewModel = viewModel,
                                    patrolUiState = displayUiState,
                                    loginUiState = loginUiState.value,
                                    adminUiState = adminUiState.value,
                                    loginUsers = loginUsers.value,
                                    deviceHeadingDegrees = if (rotateMap) deviceHeadingDegrees else 0f,
                                    checkpointGpsCaptureState = checkpointGpsCaptureState,
                                    nfcSupported = nfcAdapter != null,
                                    nfcEnabled = accessVersion >= 0 && nfcAdapter?.isEnabled == true,
                                    locationPermissionGranted = accessVersion >= 0 && hasLocationPermission(),
                                    locationServicesEnabled = accessVersion >= 0 && isLocationServicesEnabled(),
                                    onResetCheckpointGpsReference = ::clearPendingWeakGpsSample,
                                    onStartPatrolFromMap = { startPatrolClicked(viewModel, uiState) },
                                    onPatrolToggle = { stopPatrolClicked(viewModel, it) },
                                    onStopPatrol = viewModel::stopPatrol,
                                    onFlagTap = { signInClicked(viewModel, uiState) },
                                    onCheckpointTap = { signOutClicked(viewModel, uiState) },
                                    onSubmitReport = viewModel::submitIssueReport,
                                    onSimulateNfcPlacement = { checkpointPlacementSelected(viewModel, it) },
                                    pendingWeakCheckpointGpsSample = pendingWeakCheckpointGpsSample,
                                    onResolveWeakGpsCheckpoint = { weakCheckpointGpsConfirmed(viewModel) },
                                    onRequestLocationAccess = { ensureRequiredRuntimeAccess() },
                                    onOpenLocationSettings = ::openLocationSettings,
                                    onSelectUser = viewModel::selectUser,
                                    onMapTrackToggle = { cancelCheckpointEdit(viewModel) },
                                    onLoginChange = viewModel::updateLoginPassword,
                                    onLanguageChanged = {
                                        themeSelected(visualSettingsKey, userSettingsPrefs, viewModel, loginUiState, userSettingsVersion, it)
                                    },
                                    onAdminLanguageChanged = {
                                        backgroundSelected(visualSettingsKey, loginUiState, userSettingsPrefs, effectiveAppTheme, userSettingsVersion, it)
                                    },
                                    autoFullscreenMapEnabled = effectiveAutoFullscreenMap,
                                    onFollowGpsChanged = { enabled ->
                                        autoFullscreenToggled(userSettingsKey, userSettingsPrefs, userSettingsVersion, enabled)
                                    },
                                    schedulerSoundEnabled = effectiveSchedulerSoundEnabled,
                                    mapTrackAutoCenterEnabled = rotateMap,
                                    keepScreenOnEnabled = keepScreenOn,
                                    onMapTrackAutoCenterChanged = { enabled ->
                                        rotateMapToggled(userSettingsKey, userSettingsPrefs, userSettingsVersion, enabled)
                                    },
                                    onKeepScreenOnChanged = { enabled ->
                                        keepScreenOnToggled(userSettingsKey, userSettingsPrefs, userSettingsVersion, enabled)
                                    },
                                    onSchedulerSoundChanged = { enabled ->
                                        schedulerSoundToggled(visualSettingsKey, loginUiState, userSettingsPrefs, userSettingsVersion, enabled)
                                    },
                                    patrolGpsTelemetry = patrolGpsAccuracyMeters,
                                    observeDeviceRotation = ::startOrientationTracking,
                                    showModeSelection = !appModeAlreadySelected,
                                    onSelectMode = { appModeSelected(viewModel, it) },
                                    appThemeName = effectiveAppTheme,
                                    appBackgroundName = effectiveAppBackground
                                )
    }

    /**
     * The start tone plays before the view model starts the patrol, which receives this phone's
     * identity for the current app mode.
     */
    private fun startPatrolClicked(viewModel: PatrolViewModel, uiState: State<PatrolUiState>) {
        playPatrolStartTone()
        viewModel.startPatrol(currentPhoneIdentity(appMode = patrolUiStateOf(uiState).appMode))
    }

    /**
     * The tone tells whether every checkpoint was scanned: a longer confirm tone for true, a short
     * negative tone for false.
     */
    private fun stopPatrolClicked(viewModel: PatrolViewModel, allCheckpointsScanned: Boolean) {
        playPatrolStopTone(allCheckpointsScanned)
        viewModel.stopPatrol()
    }

    /**
     * Sign-in and sign-out both send the phone identity built for the current app mode.
     */
    private fun signInClicked(viewModel: PatrolViewModel, uiState: State<PatrolUiState>) {
        viewModel.signIn(currentPhoneIdentity(appMode = patrolUiStateOf(uiState).appMode))
    }

    private fun signOutClicked(viewModel: PatrolViewModel, uiState: State<PatrolUiState>) {
        viewModel.signOut(currentPhoneIdentity(appMode = patrolUiStateOf(uiState).appMode))
    }

    /**
     * With no best fix yet the tap is ignored, and the placement is not recorded either. Outdoors
     * a fix worse than 30 m waits for confirmation: a best of 45 m outdoors waits, 12 m is saved
     * at once and the capture stops; indoors any fix is saved.
     */
    private fun checkpointPlacementSelected(viewModel: PatrolViewModel, placementType: NfcPlacementType) {
        val bestSample = checkpointGpsCaptureState.bestSample ?: return
        
        viewModel.selectCheckpointPlacement(placementType)
        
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
        pendingWeakCheckpointGpsSample?.let { viewModel.updateCheckpointGps(it) }
        pendingWeakCheckpointGpsSample = null
        stopCheckpointGpsCapture()
    }

    /** Zavrže čakajoči šibki GPS vzorec. */
    private fun clearPendingWeakGpsSample() {
        pendingWeakCheckpointGpsSample = null
    }

    /**
     * The capture stops first, so no late fix refills the wizard state while the edit is
     * cancelled.
     */
    private fun cancelCheckpointEdit(viewModel: PatrolViewModel) {
        stopCheckpointGpsCapture()
        pendingWeakCheckpointGpsSample = null
        viewModel.cancelCheckpointEdit()
    }

    /**
     * Any value other than exactly "GRAPHITE" becomes "SILVER", so "graphite" in lower case gives
     * "SILVER". With a session and a key the theme is stored per user and the version bump
     * re-reads it; an admin's choice goes under the last user's key, since visualSettingsKey falls
     * back to it. Otherwise the app-wide theme changes through the view model.
     */
    private fun themeSelected(
        visualSettingsKey: String?,
        userSettingsPrefs: SharedPreferences?,
        viewModel: PatrolViewModel,
        loginUiState: androidx.compose.runtime.State<LoginUiState>,
        userSettingsVersion: MutableIntState,
        theme: String
    ) {
        val cleanTheme = if (theme == "GRAPHITE") "GRAPHITE" else "SILVER"
        val writableKey = visualSettingsKey.takeIf { loginUiStateOf(loginUiState).signedInRole != null }
        if (writableKey != null) {
            userSettingsPrefs!!.edit {
                putString("$writableKey:theme", cleanTheme)
            }
            setUserSettingsVersion(userSettingsVersion, userSettingsVersionOf(userSettingsVersion) + 1)
        } else {
            viewModel.updateAppTheme(cleanTheme)
        }
    }

    /**
     * Unknown styles become "MEDIUM". The value is stored under the current theme; with no session
     * or no key nothing changes.
     */
    private fun backgroundSelected(
        visualSettingsKey: String?,
        loginUiState: androidx.compose.runtime.State<LoginUiState>,
        userSettingsPrefs: SharedPreferences?,
        effectiveAppTheme: String?,
        userSettingsVersion: MutableIntState,
        background: String
    ) {
        val cleanBackground = background.takeIf { it in APP_BACKGROUND_STYLES } ?: "MEDIUM"
        val writableKey = visualSettingsKey.takeIf { loginUiStateOf(loginUiState).signedInRole != null }
        if (writableKey != null) {
            userSettingsPrefs!!.edit {
                putString("$writableKey:background:$effectiveAppTheme", cleanBackground)
            }
            setUserSettingsVersion(userSettingsVersion, userSettingsVersionOf(userSettingsVersion) + 1)
        }
    }

    /**
     * Stored only for a signed-in user, whose key is non-null; otherwise the toggle has no effect.
     * The version bump makes mainContent re-read the value.
     */
    private fun autoFullscreenToggled(
        userSettingsKey: String?,
        userSettingsPrefs: SharedPreferences?,
        userSettingsVersion: MutableIntState,
        enabled: Boolean,
    ) {
        if (userSettingsKey == null) return
        userSettingsPrefs!!.edit {
            putBoolean("$userSettingsKey:auto-fullscreen-map", enabled)
        }
        setUserSettingsVersion(userSettingsVersion, userSettingsVersionOf(userSettingsVersion) + 1)
    }

    /**
     * Same pattern for map rotation, whose value also becomes the auto-centre flag passed to
     * PatrolaApp.
     */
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

    /**
     * The stored value feeds shouldKeepPatrolScreenOn, so during a running patrol it takes effect
     * at once.
     */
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

    /**
     * Only a signed-in user may change it; admins follow the last user's choice without being able
     * to change it.
     */
    private fun schedulerSoundToggled(
        visualSettingsKey: String?,
        loginUiState: androidx.compose.runtime.State<LoginUiState>,
        userSettingsPrefs: SharedPreferences?,
        userSettingsVersion: MutableIntState,
        enabled: Boolean
    ) {
        val writableKey = visualSettingsKey.takeIf {
            loginUiStateOf(loginUiState).signedInRole == LoginRole.USER
        } ?: return
        userSettingsPrefs!!.edit {
            putBoolean("$writableKey:scheduler-sound", enabled)
        }
        setUserSettingsVersion(userSettingsVersion, userSettingsVersionOf(userSettingsVersion) + 1)
    }

    /**
     * The flag is stored first; its counter bump recomposes mainContent, which then enables
     * pairing decisions and the setup wait.
     */
    private fun appModeSelected(viewModel: PatrolViewModel, selectedAppMode: String) {
        markAppModeSelected()
        viewModel.updateAppMode(selectedAppMode)
    }

    /**
     * Hides the prompt without touching the handled ids, so it stays hidden until a new request or
     * completion.
     */
    private fun dismissPairingPrompt(enterprisePairingFlowState: MutableState<EnterprisePairingFlowState>) {
        setEnterprisePairingFlowState(
            enterprisePairingFlowState,
            dismissEnterprisePairingPrompt(enterprisePairingFlowStateOf(enterprisePairingFlowState))
        )
    }

    /**
     * The prompt hides while the scanner is open and returns when the scan ends without a
     * submitted pairing. After a submitted pairing it stays hidden, and pairingSourceEffect
     * decides on the completion.
     */
    private fun startPairingScan(enterprisePairingFlowState: MutableState<EnterprisePairingFlowState>) {
        setEnterprisePairingFlowState(
            enterprisePairingFlowState,
            startEnterprisePairingQrScanner(enterprisePairingFlowStateOf(enterprisePairingFlowState))
        )
        startEnterprisePairingQrScan { pairingSubmitted ->
            if (!pairingSubmitted) {
                setEnterprisePairingFlowState(
                    enterprisePairingFlowState,
                    finishEnterprisePairingQrScannerWithoutPairing(enterprisePairingFlowStateOf(enterprisePairingFlowState))
                )
            }
        }
    }

    /**
     * The dismiss button ends the task when pairing is required; otherwise it acts like Cancel.
     */
    private fun onPairingPromptDismissed(enterprisePairingFlowState: MutableState<EnterprisePairingFlowState>) {
        if (enterprisePairingFlowStateOf(enterprisePairingFlowState).pairingRequired) {
            finishAndRemoveTask()
        } else {
            setEnterprisePairingFlowState(
                enterprisePairingFlowState,
                dismissEnterprisePairingPrompt(enterprisePairingFlowStateOf(enterprisePairingFlowState))
            )
        }
    }

    // The prompt hides while the QR scanner and the pairing it starts run.
    private fun startEnterprisePairingQrScanner(state: EnterprisePairingFlowState): EnterprisePairingFlowState =
        state.copy(activePrompt = null)

    /**
     * Restores the prompt kind that matches this session's history.
     */
    private fun finishEnterprisePairingQrScannerWithoutPairing(state: EnterprisePairingFlowState): EnterprisePairingFlowState =
        state.copy(activePrompt = pairingPromptKind(state))

    private fun dismissEnterprisePairingPrompt(state: EnterprisePairingFlowState): EnterprisePairingFlowState =
        state.copy(activePrompt = null)

    // A phone whose enrollment was revoked in this session is asked to enroll again.
    private fun pairingPromptKind(state: EnterprisePairingFlowState): EnterprisePairingPromptKind =
        if (state.handledReenrollmentRequestId > 0L) {
            // Handled re-enrollment id 2 gives REENROLLMENT; id 0 gives FIRST_ENROLLMENT.
            EnterprisePairingPromptKind.REENROLLMENT
        } else {
            EnterprisePairingPromptKind.FIRST_ENROLLMENT
        }

    /**
     * The admin's chosen language wins; before the view model exists, or when it has no language,
     * the device locale's language is used.
     */
    internal fun mobileText(text: String): String {
        val translationLanguage = patrolViewModel?.adminUiState?.value?.appLanguageCode
            ?: Locale.getDefault().language
        return GuardTranslations.translate(text, translationLanguage)
    }

    /**
     * The access version bump re-runs runtimeEffect and the idle GPS effect, restarting the
     * location updates stopped in onPause. NFC dispatch is enabled before the current intent is
     * handled, and an intent already handled has lost its action.
     */
    override fun onResume() {
        super.onResume()
        startOrientationTracking()
        runtimeAccessVersion += 1
        maybeRunRequiredSetup()
        enableNfcForegroundDispatch()
        handleNfcIntent(intent)
    }

    /**
     * Hardware listeners are stopped before super. A checkpoint capture is not restarted on
     * resume, and the patrol signal updates come back only through runtimeEffect.
     */
    override fun onPause() {
        patrolViewModel?.cancelLoginMethodScan()
        disableNfcForegroundDispatch()
        stopOrientationTracking()
        stopCheckpointGpsCapture()
        stopPatrolGpsSignalUpdates()
        super.onPause()
    }

    /**
     * The tone generators are released only here, since they are reused across pause and resume.
     */
    override fun onDestroy() {
        stopOrientationTracking()
        stopPatrolGpsSignalUpdates()
        nfcToneGenerator?.release()
        nfcToneGenerator = null
        patrolToneGenerator?.release()
        patrolToneGenerator = null
        super.onDestroy()
    }

    /**
     * setIntent makes the tag intent the activity's intent; the onResume that follows finds its
     * action already cleared and does not handle the tag twice.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNfcIntent(intent)
    }

    /**
     * Returns when already running. Without permission or location the accuracy is cleared and
     * nothing registers; a later runtimeEffect run tries again.
     */
    fun startPatrolGpsSignalUpdates() {
        if (patrolSignalFusedLocationCallback != null) {
            return
        }
        if (!hasLocationPermission() || !isLocationServicesEnabled()) {
            patrolGpsAccuracyMeters = null
            return
        }

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Only the newest fix of each batch is used.
                val location = locationResult.lastLocation ?: return
                patrolGpsAccuracyMeters = if (location.hasAccuracy()) location.accuracy else null
                adminGpsSample = location.toGpsLocationSample()
                // During a patrol each fix is also a track point of the running session.
                patrolViewModel?.let { vm -> lifecycleScope.launch { vm.repository.recordGpsTrackPoint(location.toGpsLocationSample()) } }
            }
        }

        // Stored before the request completes, so a second call in between returns early.
        patrolSignalFusedLocationClient = fusedLocationClient
        patrolSignalFusedLocationCallback = locationCallback
        // High accuracy every 5 s, fixes accepted as often as every 2 s, and the first fix is not
        // held back waiting for accuracy.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, PATROL_GPS_SIGNAL_INTERVAL_MILLIS)
            .setMinUpdateIntervalMillis(PATROL_GPS_SIGNAL_MIN_INTERVAL_MILLIS)
            .setWaitForAccurateLocation(false)
            .build()
        // Callbacks run on the main looper, so the Compose state writes happen on the main thread.
        // On failure the handles are cleared so the next start tries again.
        fusedLocationClient.requestLocationUpdates(request, locationCallback, mainLooper)
            .addOnFailureListener {
                patrolSignalFusedLocationCallback = null
                patrolSignalFusedLocationClient = null
                patrolGpsAccuracyMeters = null
            }
    }

    /**
     * When nothing runs it only clears the fields; the admin fix and the accuracy are cleared in
     * every case.
     */
    fun stopPatrolGpsSignalUpdates() {
        adminGpsSample = null
        val callback = patrolSignalFusedLocationCallback
        val client = patrolSignalFusedLocationClient
        if (callback != null && client != null) {
            client.removeLocationUpdates(callback)
        }
        patrolSignalFusedLocationCallback = null
        patrolSignalFusedLocationClient = null
        patrolGpsAccuracyMeters = null
    }

    /**
     * Without an adapter or with NFC off no dispatch is enabled; the next onResume tries again.
     */
    private fun enableNfcForegroundDispatch() {
        val adapter = nfcAdapter ?: return
        if (!adapter.isEnabled) {
            return
        }
        // SINGLE_TOP delivers the tag to this running instance through onNewIntent rather than
        // starting a new one.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Mutable so the system can add the tag extras; request code 0 with FLAG_UPDATE_CURRENT
        // reuses one pending intent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        // Null filters and tech lists send every discovered tag to this activity while it is in
        // the foreground.
        adapter.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    private fun disableNfcForegroundDispatch() {
        nfcAdapter?.disableForegroundDispatch(this)
    }

    /**
     * Asks for fine and coarse location together; a granted coarse permission alone already counts
     * as granted.
     */
    private fun ensureRequiredRuntimeAccess() {
        if (!hasLocationPermission() && !locationPermissionRequestActive) {
            locationPermissionRequestActive = true
            locationPermissionLauncher.launch(LOCATION_PERMISSIONS)
        }
    }

    /**
     * Setup must be allowed and a mode chosen. The permission is then asked on every call, while
     * the NFC and location settings are opened only once per app version code: stored code 57 and
     * current 57 skip them; after an update to 58 they are checked again.
     */
    private fun maybeRunRequiredSetup() {
        if (!requiredSystemSetupAllowed) return
        if (!hasSelectedAppMode()) return
        ensureRequiredRuntimeAccess()
        if (!shouldPromptRequiredSetup()) {
            return
        }

        markRequiredSetupPrompted()
        ensureRequiredSystemAccess()
    }

    /**
     * The same string as KEY_APP_MODE_SELECTED.
     */
    private fun hasSelectedAppMode(): Boolean = setupPrefs.getBoolean("initial_mode_selected_v3", false)

    /**
     * Persisted first, then the counter bump lets Compose see the change.
     */
    private fun markAppModeSelected() {
        setupPrefs.edit {
            putBoolean("initial_mode_selected_v3", true)
        }
        appModeSelectionVersion += 1
    }

    /**
     * Once allowed, it stays allowed for this activity instance; each call also runs the setup
     * check.
     */
    fun allowRequiredSystemSetup() {
        if (!requiredSystemSetupAllowed) {
            requiredSystemSetupAllowed = true
        }
        maybeRunRequiredSetup()
    }

    /**
     * The default of -1 never matches a real version code, so a fresh install prompts.
     */
    private fun shouldPromptRequiredSetup(): Boolean {
        val lastPromptVersion = setupPrefs.getLong("last_setup_prompt_version", -1L)
        return lastPromptVersion != currentAppVersionCode()
    }

    private fun markRequiredSetupPrompted() {
        setupPrefs.edit {
            putLong("last_setup_prompt_version", currentAppVersionCode())
        }
    }

    /**
     * longVersionCode exists from API 28; older versions give the int code widened to Long.
     */
    @Suppress("DEPRECATION")
    private fun currentAppVersionCode(): Long {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
    }

    /**
     * ANDROID_ID "abc" gives "guard:abc"; a missing or blank id gives "guard:unknown-phone". The
     * name joins trimmed manufacturer and model, dropping blanks and exact duplicates: "Maker" and
     * "M1" give "Maker M1", equal values appear once, and two blanks give "Patrola phone".
     */
    internal fun currentPhoneIdentity(appMode: String): PhoneIdentity {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: "unknown-phone"
        val phoneId = "guard:$androidId"
        val modelName = listOf(Build.MANUFACTURER, Build.MODEL)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Patrola phone" }
        return PhoneIdentity(
            phoneId = phoneId,
            phoneName = modelName,
            appMode = appMode
        )
    }

    /**
     * A call while a scan is open returns without calling onFinished. QR and Aztec codes are
     * accepted. paired turns true only when the view model accepts the payload; the complete
     * listener runs after success, cancel and failure alike, clears the guard and reports paired.
     */
    private fun startEnterprisePairingQrScan(onFinished: (Boolean) -> Unit) {
        if (enterprisePairingQrScanActive) {
            return
        }
        enterprisePairingQrScanActive = true
        var paired = false
        val scannerOptions = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_AZTEC
            )
            .enableAutoZoom()
            .build()

        GmsBarcodeScanning.getClient(this, scannerOptions)
            .startScan()
            .addOnSuccessListener { barcode ->
                val payload = barcode.rawValue.orEmpty()
                // An empty scan result only shows a message and leaves paired false.
                if (payload.isBlank()) {
                    Toast.makeText(this, mobileText("No pairing QR found."), Toast.LENGTH_LONG).show()
                } else {
                    // A missing view model counts as not paired.
                    paired = patrolViewModel?.pairEnterprisePhoneFromPayload(
                        rawPayload = payload,
                        phoneIdentity = currentPhoneIdentity("Enterprise")
                    ) == true
                }
            }
            .addOnCanceledListener {
                Toast.makeText(this, mobileText("Pairing QR scan canceled."), Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { error ->
                Toast.makeText(
                    this,
                    mobileText("Could not open pairing QR scanner: ${error.localizedMessage ?: "scanner unavailable"}"),
                    Toast.LENGTH_LONG
                ).show()
            }
            .addOnCompleteListener {
                enterprisePairingQrScanActive = false
                onFinished(paired)
            }
    }

    /**
     * NFC comes first: if its settings are opened the method returns, so at most one settings
     * screen opens per call and location waits for a later call. A phone without NFC counts as NFC
     * off, so its settings are tried once.
     */
    private fun ensureRequiredSystemAccess() {
        val nfcEnabled = nfcAdapter?.isEnabled == true
        if (nfcEnabled) {
            hasOpenedNfcSettings = false
        } else if (!hasOpenedNfcSettings) {
            hasOpenedNfcSettings = true
            openNfcSettings()
            return
        }

        val locationEnabled = isLocationServicesEnabled()
        if (locationEnabled) {
            hasOpenedLocationSettings = false
        } else if (!hasOpenedLocationSettings) {
            hasOpenedLocationSettings = true
            openLocationSettings()
        }
    }

    /**
     * Falls back to the wireless settings, then to a message, when a screen cannot be resolved.
     */
    fun openNfcSettings() {
        val primaryIntent = Intent(Settings.ACTION_NFC_SETTINGS)
        val fallbackIntent = Intent(Settings.ACTION_WIRELESS_SETTINGS)

        when {
            primaryIntent.resolveActivity(packageManager) != null -> startActivity(primaryIntent)
            fallbackIntent.resolveActivity(packageManager) != null -> startActivity(fallbackIntent)
            else -> Toast.makeText(this, mobileText("NFC settings are not available on this device."), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Falls back to the main settings screen, then to a message.
     */
    private fun openLocationSettings() {
        val primaryIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        val fallbackIntent = Intent(Settings.ACTION_SETTINGS)

        when {
            primaryIntent.resolveActivity(packageManager) != null -> startActivity(primaryIntent)
            fallbackIntent.resolveActivity(packageManager) != null -> startActivity(fallbackIntent)
            else -> Toast.makeText(this, mobileText("Location settings are not available on this device."), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Volume 90 on ToneGenerator's 0 to 100 scale; the duration is in milliseconds.
     */
    fun playNfcScanTone() {
        (nfcToneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90).also {
            nfcToneGenerator = it
        }).startTone(ToneGenerator.TONE_PROP_BEEP, 180)
    }

    /**
     * A longer error tone on the same generator as the scan beep.
     */
    fun playNfcWarningTone() {
        (nfcToneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90).also {
            nfcToneGenerator = it
        }).startTone(ToneGenerator.TONE_SUP_ERROR, 350)
    }

    /**
     * Patrol tones use their own generator, created on first use.
     */
    private fun playPatrolStartTone() {
        (patrolToneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90).also {
            patrolToneGenerator = it
        }).startTone(ToneGenerator.TONE_PROP_ACK, 180)
    }

    private fun playPatrolStopTone(allCheckpointsScanned: Boolean) {
        val generator = patrolToneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90).also {
            patrolToneGenerator = it
        }
        if (allCheckpointsScanned) {
            generator.startTone(ToneGenerator.TONE_CDMA_CONFIRM, 520)
        } else {
            generator.startTone(ToneGenerator.TONE_PROP_NACK, 260)
        }
    }

    /**
     * Guards in order: NFC on, an NFC action, a tag with a UID, a view model. The UID becomes
     * upper-case hex, so bytes 0x04 and 0xA2 give "04A2". Without a view model the action is left
     * in place, so a later onResume can still handle the tag.
     */
    private fun handleNfcIntent(intent: Intent?) {
        if (nfcAdapter?.isEnabled != true) return

        val action = intent?.action ?: return
        if (action !in NFC_ACTIONS) return

        val tag = intent.getNfcTag() ?: return
        val uid = tag.id ?: return
        val uidHex = uid.toHexString()

        val vm = patrolViewModel ?: return
        // Consume the intent so the same tag is not handled twice
        intent.action = null

        // A running login-method capture takes the tag first, whatever the role.
        if (vm.isLoginMethodScanCaptureActive()) {
            vm.captureLoginMethodNfc(uidHex)
            return
        }

        // Signed out, the tag signs in; a user records a patrol scan; an admin captures the tag
        // for checkpoint editing.
        when (vm.loginUiState.value.signedInRole) {
            null -> vm.signInWithNfcTag(uidHex, currentPhoneIdentity(vm.uiState.value.appMode))
            // Runs in lifecycleScope, so it is cancelled when the activity is destroyed.
            LoginRole.USER -> lifecycleScope.launch {
                RecordNfcScanAndBeep(vm, uidHex, this@MainActivity).run()
            }
            // While the admin flow waits for a checkpoint's NFC scan no fix goes with the tag;
            // otherwise the last known fix does. The lambda lets the view model start a live
            // checkpoint capture.
            LoginRole.ADMIN -> {
                val state = vm.adminUiState.value
                vm.captureAdminNfcTag(
                    uidHex,
                    if (state.waitingForCheckpointNfcScan) null else currentCheckpointGpsSample(),
                    { startCheckpointGpsCapture() },
                )
            }
        }
    }

    // A pairing link (app link) carries the pairing document's fields as query parameters.
    private fun handleAppLinkIntent(intent: Intent?, viewModel: PatrolViewModel) {
        // Only VIEW intents with data count. "?a=1&b=x" becomes {"a":"1","b":"x"}; a repeated name
        // keeps its first value.
        val link = intent?.data?.takeIf { intent.action == Intent.ACTION_VIEW } ?: return
        val payload = JSONObject()
        link.queryParameterNames.forEach { name -> payload.put(name, link.getQueryParameter(name)) }
        // Consumed, so a recreated activity does not pair again.
        intent.action = null
        viewModel.pairEnterprisePhoneFromPayload(payload.toString(), currentPhoneIdentity("Enterprise"))
    }

    // A device-management tool can pair the phone by sending the pairing payload in an extra.
    private fun handleAutomaticUserPairingIntent(intent: Intent?, viewModel: PatrolViewModel) {
        // Needs both the action and the payload; without a payload the action is left in place.
        if (intent?.action != ACTION_AUTOMATIC_USER_PAIRING) return
        val payload = intent.getStringExtra(EXTRA_PAIRING_PAYLOAD) ?: return
        intent.action = null
        viewModel.pairEnterprisePhoneFromPayload(payload, currentPhoneIdentity("Enterprise"))
    }

    // Asks again for location permission and opens the NFC or location settings that are off.
    private fun handleRuntimeAccessIntent(intent: Intent?) {
        // The action is cleared first, so a recreated activity does not repeat the request.
        if (intent?.action != ACTION_RUNTIME_ACCESS) return
        intent.action = null
        ensureRequiredRuntimeAccess()
        ensureRequiredSystemAccess()
    }

    /**
     * Reads only a cached fix and requests nothing; GPS is preferred when fine permission allows,
     * else network. Null without permission, with location off or with no usable provider.
     */
    private fun currentCheckpointGpsSample(): GpsLocationSample? {
        if (!hasLocationPermission()) return null
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        if (!isLocationServicesEnabled()) return null
        val provider = bestAvailableProvider(locationManager) ?: return null
        return locationManager.getLastKnownLocation(provider)?.toGpsLocationSample()
    }

    /**
     * Takes the newest cached fix across enabled providers no older than two minutes, then asks
     * the fused provider for a fresh high-accuracy fix with 8 seconds to answer. A fresh fix wins
     * even when less accurate; a timeout, failure or null answer falls back. A cached fix 90 s old
     * and no answer give the cached fix; 150 s old gives null.
     */
    suspend fun capturePatrolNfcGpsSample(): GpsLocationSample? {
        if (!hasLocationPermission() || !isLocationServicesEnabled()) {
            patrolGpsAccuracyMeters = null
            return null
        }

        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Most recent cached fix, used only if it is at most two minutes old
        val fallbackLocation = enabledLocationProviders(locationManager)
            .mapNotNull { provider ->
                runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
            }
            .maxByOrNull { it.time }
            ?.toGpsLocationSample()
            ?.takeIf { System.currentTimeMillis() - it.recordedAtEpochMillis <= NFC_SCAN_GPS_FALLBACK_MAX_AGE_MILLIS }

        // The timeout cancels the coroutine, which cancels the pending location request through
        // the token.
        val freshLocation = withTimeoutOrNull(NFC_SCAN_GPS_CAPTURE_TIMEOUT_MILLIS.milliseconds) {
            suspendCancellableCoroutine<Location?> { continuation ->
                val cancellationTokenSource = CancellationTokenSource()
                continuation.invokeOnCancellation {
                    cancellationTokenSource.cancel()
                }
                LocationServices.getFusedLocationProviderClient(this@MainActivity).getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    cancellationTokenSource.token,
                )
                    .addOnSuccessListener { location -> continuation.resume(location) }
                    .addOnFailureListener { continuation.resume(null) }
            }
        }

        // The result's accuracy becomes the shown patrol accuracy; a null result clears it.
        return (freshLocation?.toGpsLocationSample() ?: fallbackLocation).also { sample ->
            patrolGpsAccuracyMeters = sample?.accuracyMeters
        }
    }

    /**
     * Restarting clears any earlier capture. Without permission the dialog opens and the wizard
     * says to scan again; with location off the setup check runs. Otherwise cached fixes from the
     * last 30 s seed the best sample before the platform providers and the fused provider stream
     * into updateCheckpointGpsCapture.
     */
    fun startCheckpointGpsCapture() {
        stopCheckpointGpsCapture()

        if (!hasLocationPermission()) {
            locationPermissionLauncher.launch(LOCATION_PERMISSIONS)
            checkpointGpsCaptureState =
                CheckpointGpsCaptureUiState(
                    active = false,
                    currentAccuracyLabel = "Location permission required",
                    bestAccuracyLabel = "Allow location, then scan NFC again",
                )
            return
        }

        if (!isLocationServicesEnabled()) {
            maybeRunRequiredSetup()
            checkpointGpsCaptureState =
                CheckpointGpsCaptureUiState(
                    active = false,
                    currentAccuracyLabel = "Location is off",
                    bestAccuracyLabel = "Turn on location, then scan NFC again",
                )
            return
        }

        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        checkpointGpsBestSample = null
        checkpointGpsCaptureState =
            CheckpointGpsCaptureUiState(
                active = true,
                startedAtEpochMillis = System.currentTimeMillis(),
                currentAccuracyLabel = "Waiting for GPS...",
                bestAccuracyLabel = "None",
            )

        // Seed the capture with cached fixes that are at most 30 seconds old
        enabledLocationProviders(locationManager)
            .mapNotNull { provider ->
                runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
            }
            .filter { System.currentTimeMillis() - it.time <= CHECKPOINT_GPS_INITIAL_SAMPLE_MAX_AGE_MILLIS }
            .forEach { location -> updateCheckpointGpsCapture(location.toGpsLocationSample()) }

        // Both sources feed the same best sample, so whichever gives the better fix wins.
        startPlatformCheckpointGpsCapture(locationManager)
        startFusedCheckpointGpsCapture()
    }

    /**
     * One-second fixes with no minimum distance, so a standing phone still gets updates. On
     * failure only the fused handles are cleared; the platform listener keeps running.
     */
    private fun startFusedCheckpointGpsCapture() {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        val callback =
            object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    result.locations.forEach { location ->
                        updateCheckpointGpsCapture(location.toGpsLocationSample())
                    }
                }
            }
        checkpointFusedLocationClient = fusedLocationClient
        checkpointFusedLocationCallback = callback
        val request =
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, CHECKPOINT_GPS_SAMPLE_INTERVAL_MILLIS)
                .setMinUpdateIntervalMillis(CHECKPOINT_GPS_SAMPLE_INTERVAL_MILLIS)
                .setMinUpdateDistanceMeters(CHECKPOINT_GPS_MIN_DISTANCE_METERS)
                .setWaitForAccurateLocation(false)
                .build()
        fusedLocationClient.requestLocationUpdates(
            request,
            callback,
            mainLooper,
        ).addOnFailureListener {
            checkpointFusedLocationCallback = null
            checkpointFusedLocationClient = null
        }
    }

    /**
     * One listener is registered on every enabled provider, and removeUpdates in
     * stopCheckpointGpsCapture takes it off all of them.
     */
    private fun startPlatformCheckpointGpsCapture(locationManager: LocationManager) {
        val listener =
            LocationListener { location ->
                updateCheckpointGpsCapture(location.toGpsLocationSample())
            }
        checkpointGpsCaptureListener = listener
        enabledLocationProviders(locationManager).forEach { provider ->
            locationManager.requestLocationUpdates(
                provider,
                CHECKPOINT_GPS_SAMPLE_INTERVAL_MILLIS,
                CHECKPOINT_GPS_MIN_DISTANCE_METERS,
                listener,
            )
        }
    }

    /**
     * Every sample becomes the current one, but the best changes only when isBetterThan says so:
     * with a best of 12 m, a new 20 m fix shows as current while the best stays 12 m.
     */
    private fun updateCheckpointGpsCapture(sample: GpsLocationSample) {
        val previousBest = checkpointGpsBestSample
        if (sample.isBetterThan(previousBest)) {
            checkpointGpsBestSample = sample
        }
        checkpointGpsCaptureState =
            checkpointGpsCaptureState.copy(
                active = true,
                currentAccuracyLabel = sample.accuracyLabel(),
                bestAccuracyLabel = checkpointGpsBestSample?.accuracyLabel() ?: "None",
                currentSample = sample,
                bestSample = checkpointGpsBestSample,
            )
    }

    /**
     * Undoes both sources and returns the wizard state to its default; when no capture runs it
     * only resets the state.
     */
    fun stopCheckpointGpsCapture() {
        val callback = checkpointFusedLocationCallback
        val client = checkpointFusedLocationClient
        if (callback != null && client != null) {
            client.removeLocationUpdates(callback)
        }
        checkpointFusedLocationCallback = null
        checkpointFusedLocationClient = null

        val listener = checkpointGpsCaptureListener
        if (listener != null) {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.removeUpdates(listener)
        }
        checkpointGpsCaptureListener = null
        checkpointGpsBestSample = null
        checkpointGpsCaptureState = CheckpointGpsCaptureUiState()
    }

    /**
     * Returns when already tracking or when neither rotation sensor exists. The game rotation
     * vector does not use the magnetometer, so with it the heading is relative rather than to
     * north.
     */
    private fun startOrientationTracking() {
        if (orientationSensorListener != null) return
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor =
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                ?: sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
                ?: return
        val listener =
            object : SensorEventListener {
                private val rotationMatrix = FloatArray(9)
                private val orientationAngles = FloatArray(3)

                override fun onSensorChanged(event: SensorEvent) {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                    SensorManager.getOrientation(rotationMatrix, orientationAngles)
                    // Azimuth comes in radians from -π to π; shifting by 360 moves it into 0 to
                    // 360: -90 becomes 270, 45 stays 45.
                    val azimuthDegrees = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                    deviceHeadingDegrees = (azimuthDegrees + 360f) % 360f
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }
        orientationSensorManager = sensorManager
        orientationSensorListener = listener
        // The UI rate is enough for turning a map.
        sensorManager.registerListener(
            listener,
            sensor,
            SensorManager.SENSOR_DELAY_UI,
        )
    }

    /**
     * Returns when not tracking; otherwise unregisters and clears both handles so tracking can
     * start again.
     */
    private fun stopOrientationTracking() {
        val listener = orientationSensorListener ?: return
        orientationSensorManager?.unregisterListener(listener)
        orientationSensorListener = null
        orientationSensorManager = null
    }

    /**
     * Either permission is enough, so coarse location alone passes.
     */
    fun hasLocationPermission(): Boolean =
        LOCATION_PERMISSIONS.any { permission ->
            ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED
        }

    /**
     * From API 28 the system location switch decides; on older versions only the providers are
     * checked, and any exception reads as off.
     */
    fun isLocationServicesEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val systemLocationEnabled =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                false
            }
        val providerEnabled =
            runCatching {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.getProviders(true).isNotEmpty()
            }.getOrDefault(false)
        return systemLocationEnabled || providerEnabled
    }

    /**
     * GPS needs the fine permission and its provider on; network needs only its provider on.
     */
    private fun bestAvailableProvider(locationManager: LocationManager): String? =
        when {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> {
                LocationManager.GPS_PROVIDER
            }
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> {
                LocationManager.NETWORK_PROVIDER
            }
            else -> null
        }

    /**
     * Lists GPS and network under the same conditions as bestAvailableProvider, so the result can
     * be empty when neither qualifies.
     */
    private fun enabledLocationProviders(locationManager: LocationManager): List<String> =
        buildList {
            if (
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED &&
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            ) {
                add(LocationManager.GPS_PROVIDER)
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                add(LocationManager.NETWORK_PROVIDER)
            }
        }.ifEmpty {
            listOfNotNull(bestAvailableProvider(locationManager))
        }

    /**
     * A time of 0 or less is replaced by the current time, so age checks on the sample still work.
     * Missing accuracy and speed become null.
     */
    private fun Location.toGpsLocationSample(): GpsLocationSample =
        GpsLocationSample(
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = if (hasAccuracy()) accuracy else null,
            speedMetersPerSecond = if (hasSpeed()) speed else null,
            provider = provider,
            recordedAtEpochMillis = time.takeIf { it > 0L } ?: System.currentTimeMillis(),
        )

    private fun GpsLocationSample.accuracyLabel(): String =
        checkpointGpsQualityLabel(this)

    /**
     * Missing accuracy counts as bad. 30 m is still acceptable and 30.5 m is bad, matching the top
     * of the "Usable" band in checkpointGpsQualityLabel.
     */
    private fun GpsLocationSample.isBadGpsSignal(): Boolean =
        (accuracyMeters ?: Float.MAX_VALUE) > 30.0f

    /**
     * The lower accuracy value wins, a missing one ranks last, and equal accuracies prefer the
     * newer fix: 8 m beats 15 m whatever their times, two 10 m fixes go to the later one, and any
     * fix beats a null.
     */
    private fun GpsLocationSample.isBetterThan(other: GpsLocationSample?): Boolean {
        if (other == null) return true
        val currentAccuracy = accuracyMeters ?: Float.MAX_VALUE
        val otherAccuracy = other.accuracyMeters ?: Float.MAX_VALUE
        return when {
            currentAccuracy < otherAccuracy -> true
            currentAccuracy > otherAccuracy -> false
            else -> recordedAtEpochMillis > other.recordedAtEpochMillis
        }
    }

    /**
     * API 33 adds the typed overload; older versions use the untyped one.
     */
    private fun Intent.getNfcTag(): Tag? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(NfcAdapter.EXTRA_TAG)
        }

    /**
     * Each byte becomes two upper-case digits; negative bytes print unsigned, so -1 gives "FF".
     */
    private fun ByteArray.toHexString(): String =
        joinToString(separator = "") { byte -> "%02X".format(byte) }

    companion object {
        /**
         * Requested together; either one satisfies hasLocationPermission.
         */
        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        /**
         * File name behind setupPrefs, which holds the mode-selection flag and the last setup
         * prompt version.
         */
        private const val SETUP_PREFS_NAME = "patrola_required_setup"
        private const val KEY_APP_MODE_SELECTED = "initial_mode_selected_v3"
        private const val KEY_LAST_SETUP_PROMPT_VERSION = "last_setup_prompt_version"
        /**
         * The three NFC dispatch actions; any other action is ignored by handleNfcIntent.
         */
        private val NFC_ACTIONS = setOf(
            NfcAdapter.ACTION_TAG_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED,
            NfcAdapter.ACTION_NDEF_DISCOVERED
        )
        /**
         * Checkpoint capture: one fix per second, no distance filter.
         */
        private const val CHECKPOINT_GPS_SAMPLE_INTERVAL_MILLIS = 1_000L
        private const val CHECKPOINT_GPS_MIN_DISTANCE_METERS = 0f
        /**
         * NFC scan: the oldest usable cached fix, and how long to wait for a fresh one.
         */
        private const val NFC_SCAN_GPS_FALLBACK_MAX_AGE_MILLIS = 120_000L
        private const val NFC_SCAN_GPS_CAPTURE_TIMEOUT_MILLIS = 8_000L
        /**
         * Age limit for cached fixes that seed a checkpoint capture.
         */
        private const val CHECKPOINT_GPS_INITIAL_SAMPLE_MAX_AGE_MILLIS = 30_000L
        private const val BAD_GPS_SIGNAL_METERS = 30f
        /**
         * Patrol signal updates: requested interval and fastest accepted interval.
         */
        private const val PATROL_GPS_SIGNAL_INTERVAL_MILLIS = 5_000L
        private const val PATROL_GPS_SIGNAL_MIN_INTERVAL_MILLIS = 2_000L
        private const val ENTERPRISE_FIRST_PAIRING_MESSAGE =
            "This phone does not have Enterprise users or settings yet. In the GuardPatrola " +
                "web interface, open Devices, choose Add device and Create device. Then tap " +
                "Scan QR and scan the displayed code."
        private const val ENTERPRISE_REENROLLMENT_MESSAGE =
            "This device was removed from Enterprise, so its previous enrollment is no longer " +
                "valid. In the GuardPatrola web interface, create or select the device and " +
                "generate a new QR code. Then tap Scan QR to enroll again."
        private const val GUARD_DEVICE_ID_PREFIX = "guard:"
        // The admin message that raises the screen brightness once, for showing a QR code.
        private const val MAX_QR_FULLSCREEN_BRIGHTNESS_ONCE = "max-qr-fullscreen-brightness-once"
        /**
         * Public so other components can build the intents that handleAutomaticUserPairingIntent
         * and handleRuntimeAccessIntent accept.
         */
        const val ACTION_AUTOMATIC_USER_PAIRING = "si.bellezo.patrola.action.AUTOMATIC_USER_PAIRING"
        const val EXTRA_PAIRING_PAYLOAD = "si.bellezo.patrola.extra.PAIRING_PAYLOAD"
        const val ACTION_RUNTIME_ACCESS = "si.bellezo.patrola.action.RUNTIME_ACCESS"
    }
}

// The checkpoint wizard's word for a fix's accuracy; worse than 30 m counts as a bad signal.
internal fun checkpointGpsQualityLabel(sample: GpsLocationSample): String {
    // Missing accuracy gets its own label. Each band includes its upper limit: 10 m gives
    // "Excellent", 10.5 m "Good accuracy", 30 m "Usable", 31 m "Poor".
    val accuracy = sample.accuracyMeters ?: return "GPS fix, no accuracy"
    return when {
        accuracy <= 10f -> "Excellent"
        accuracy <= 20f -> "Good accuracy"
        accuracy <= 30f -> "Usable — please wait"
        else -> "Poor — please wait"
    }
}
