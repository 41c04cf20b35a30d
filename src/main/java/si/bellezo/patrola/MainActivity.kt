package si.bellezo.patrola

import android.Manifest
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationListener
import android.media.ToneGenerator
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.ui.patrol.PatrolViewModel

class MainActivity : ComponentActivity() {
    /**
     * Compose state: writing any of these fields recomposes the UI that reads it.
     */
    private var deviceHeadingDegrees by mutableStateOf<Float?>(null)
    private var patrolGpsAccuracyMeters by mutableStateOf<Float?>(null)
    private var adminGpsSample by mutableStateOf<GpsLocationSample?>(null)
    private var checkpointGpsCaptureState by mutableStateOf(CheckpointGpsCaptureUiState())
    private var pendingWeakCheckpointGpsSample by mutableStateOf<GpsLocationSample?>(null)
    private var appModeSelectionVersion by mutableIntStateOf(0)
    private var hasOpenedNfcSettings by mutableStateOf(false)
    private var hasOpenedLocationSettings by mutableStateOf(false)
    // Bumped whenever runtime access (permissions, system settings) may have changed.
    private var runtimeAccessVersion by mutableIntStateOf(0)
    /**
     * Plain fields, not Compose state, so changing them does not trigger recomposition.
     */
    private var checkpointGpsCaptureListener: LocationListener? = null
    private var checkpointFusedLocationClient: FusedLocationProviderClient? = null
    private var checkpointFusedLocationCallback: LocationCallback? = null
    private var checkpointGpsBestSample: GpsLocationSample? = null

    private var orientationSensorManager: SensorManager? = null
    private var orientationSensorListener: SensorEventListener? = null
    private var nfcAdapter: NfcAdapter? = null
    private var nfcToneGenerator: ToneGenerator? = null
    private var patrolToneGenerator: ToneGenerator? = null
    private var patrolSignalFusedLocationClient: FusedLocationProviderClient? = null
    private var patrolSignalFusedLocationCallback: LocationCallback? = null
    private var locationPermissionRequestActive = false
    private var requiredSystemSetupAllowed = false
    private var enterprisePairingQrScanActive = false
    /**
     * Lazy because getSharedPreferences needs the base context, which is not attached yet when
     * property initializers run.
     */
    private val setupPrefs by lazy { getSharedPreferences(SETUP_PREFS_NAME, MODE_PRIVATE) }
    private lateinit var patrolViewModel: PatrolViewModel
    /**
     * Registered as a property initializer because registerForActivityResult must run before the
     * activity reaches STARTED. The granted map is ignored, and the flag below is cleared whether
     * access was granted or denied.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            locationPermissionRequestActive = false
            // Recompute after the Android dialog closes.
            runtimeAccessVersion += 1
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses applicationContext so any context the database keeps is the application, not this
        // activity.
        val database = PatrolaDatabase.getInstance(applicationContext)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        setContent {
            AppContent(savedInstanceState, database)
        }
        maybeRunRequiredSetup()
    }

    companion object {
        /**
         * Coarse is requested along with fine because the user may grant only approximate
         * location.
         */
        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        private const val SETUP_PREFS_NAME = "patrola_required_setup"
        private const val KEY_APP_MODE_SELECTED = "initial_mode_selected_v3"
        private const val KEY_LAST_SETUP_PROMPT_VERSION = "last_setup_prompt_version"
        private val NFC_ACTIONS = setOf(
            NfcAdapter.ACTION_TAG_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED,
            NfcAdapter.ACTION_NDEF_DISCOVERED
        )
        private const val CHECKPOINT_GPS_SAMPLE_INTERVAL_MILLIS = 1_000L
        /**
         * Zero distance, so updates arrive on the one-second interval even while the phone stands
         * still.
         */
        private const val CHECKPOINT_GPS_MIN_DISTANCE_METERS = 0f
        /**
         * Times in milliseconds: 120_000 is two minutes, and 8_000 is eight seconds.
         */
        private const val NFC_SCAN_GPS_FALLBACK_MAX_AGE_MILLIS = 120_000L
        private const val NFC_SCAN_GPS_CAPTURE_TIMEOUT_MILLIS = 8_000L
        /**
         * 30_000 ms is thirty seconds.
         */
        private const val CHECKPOINT_GPS_INITIAL_SAMPLE_MAX_AGE_MILLIS = 30_000L
        private const val BAD_GPS_SIGNAL_METERS = 30f
        /**
         * Five-second interval, with two seconds as the shortest gap given by the next constant.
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
    }

}
