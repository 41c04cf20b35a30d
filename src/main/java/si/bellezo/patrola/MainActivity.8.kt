package si.bellezo.patrola

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.nfc.NfcAdapter
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.ui.patrol.LoginRole
import si.bellezo.patrola.ui.patrol.PatrolViewModel

class MainActivity : ComponentActivity() {
    private var nfcAdapter: NfcAdapter? = null
    private lateinit var locationPermissionLauncher: ActivityResultLauncher<Array<String>>
    private var checkpointGpsBestSample: GpsLocationSample? = null
    private var patrolViewModel: PatrolViewModel? = null

    private fun handleNfcIntent(intent: Intent?) {
        // When NFC is off or missing, every tag intent is ignored.
        if (nfcAdapter?.isEnabled != true) return

        val action = intent?.action ?: return
        if (action !in NFC_ACTIONS) return

        val tag = intent.getNfcTag() ?: return
        val uid = tag.id ?: return
        val uidHex = uid.toHexString()

        // This returns before the action is cleared, so without a view model the intent is left
        // unconsumed.
        val vm = patrolViewModel ?: return
        // Consume the intent so the same tag is not handled twice
        intent.action = null

        // An active login-method capture takes precedence over sign-in, patrol and admin handling.
        if (vm.isLoginMethodScanCaptureActive()) {
            vm.captureLoginMethodNfc(uidHex)
            return
        }

        when (vm.loginUiState.value.signedInRole) {
            null -> vm.signInWithNfcTag(uidHex, currentPhoneIdentity(vm.uiState.value.appMode))
            // The GPS capture can suspend for up to 8 s, so it runs in lifecycleScope rather than
            // blocking the intent handler.
            LoginRole.USER -> lifecycleScope.launch {
                vm.recordPatrolNfcScan(uidHex, capturePatrolNfcGpsSample())
            }
            LoginRole.ADMIN -> {
                val state = vm.adminUiState.value
                // While waiting for the checkpoint scan, no cached fix is passed; the callback
                // starts a live capture instead.
                vm.captureAdminNfcTag(
                    uidHex,
                    if (state.waitingForCheckpointNfcScan) null else currentCheckpointGpsSample(),
                    { startCheckpointGpsCapture() },
                )
            }
        }
    }

    /**
     * Returns the last known fix with no age check, or null when permission, location services or
     * a provider is missing.
     */
    private fun currentCheckpointGpsSample(): GpsLocationSample? {
        if (!hasLocationPermission()) return null
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        if (!isLocationServicesEnabled()) return null
        val provider = locationManager.bestAvailableProvider() ?: return null
        return locationManager.getLastKnownLocation(provider)?.toGpsLocationSample()
    }

    /**
     * Prefers a fresh fix and falls back to a cached one. The reported accuracy always matches the
     * returned sample, or is null when there is none.
     */
    suspend fun capturePatrolNfcGpsSample(): GpsLocationSample? {
        if (!hasLocationPermission() || !isLocationServicesEnabled()) {
            setPatrolGpsAccuracyMeters(null)
            return null
        }

        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Most recent cached fix, used only if it is at most two minutes old
        val fallbackLocation = locationManager.enabledLocationProviders()
            .mapNotNull { provider ->
                runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
            }
            .maxByOrNull { it.time }
            ?.toGpsLocationSample()
            ?.takeIf { System.currentTimeMillis() - it.recordedAtEpochMillis <= 120_000L }

        // A failure, a null result or the 8 s timeout all leave this null, so the cached fallback
        // is used.
        val freshLocation = withTimeoutOrNull(8000.milliseconds) {
            suspendCancellableCoroutine<Location?> { continuation ->
                val cancellationTokenSource = CancellationTokenSource()
                // On timeout this cancels the pending fused request so it does not keep running.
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

        return (freshLocation?.toGpsLocationSample() ?: fallbackLocation).also { sample ->
            setPatrolGpsAccuracyMeters(sample?.accuracyMeters)
        }
    }

    /**
     * Any earlier capture is stopped first so two captures never run at once.
     */
    fun startCheckpointGpsCapture() {
        stopCheckpointGpsCapture()

        // Capture does not resume after the permission is granted; the user has to scan again.
        if (!hasLocationPermission()) {
            locationPermissionLauncher.launch(LOCATION_PERMISSIONS)
            setCheckpointGpsCaptureState(
                CheckpointGpsCaptureUiState(
                    isRunning = false,
                    status = "Location permission required",
                    detail = "Allow location, then scan NFC again",
                ),
            )
            return
        }

        if (!isLocationServicesEnabled()) {
            maybeRunRequiredSetup()
            setCheckpointGpsCaptureState(
                CheckpointGpsCaptureUiState(
                    isRunning = false,
                    status = "Location is off",
                    detail = "Turn on location, then scan NFC again",
                ),
            )
            return
        }

        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Cleared before seeding so a sample from an earlier capture cannot win.
        checkpointGpsBestSample = null
        setCheckpointGpsCaptureState(
            CheckpointGpsCaptureUiState(
                isRunning = true,
                startedAtMillis = System.currentTimeMillis(),
                status = "Waiting for GPS...",
                detail = "None",
            ),
        )

        // Seed the capture with cached fixes that are at most 30 seconds old
        locationManager.enabledLocationProviders()
            .mapNotNull { provider ->
                runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
            }
            .filter { System.currentTimeMillis() - it.time <= 30_000L }
            .forEach { location -> updateCheckpointGpsCapture(location.toGpsLocationSample()) }

        startPlatformCheckpointGpsCapture(locationManager)
        startFusedCheckpointGpsCapture()
    }

    companion object {
        /**
         * Both are requested, so a coarse-only grant is still possible.
         */
        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )

        private val NFC_ACTIONS = setOf(
            NfcAdapter.ACTION_NDEF_DISCOVERED,
            NfcAdapter.ACTION_TAG_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED,
        )
    }
}
