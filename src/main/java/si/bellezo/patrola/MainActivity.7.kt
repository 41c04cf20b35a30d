package si.bellezo.patrola

import android.Manifest
import android.content.Intent
import android.app.PendingIntent
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import android.media.AudioManager
import android.media.ToneGenerator
import android.nfc.NfcAdapter
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.edit
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import si.bellezo.patrola.data.repository.PhoneIdentity
import si.bellezo.patrola.ui.patrol.PatrolViewModel

@Suppress("DEPRECATION")
class MainActivity : ComponentActivity() {
    private lateinit var locationPermissionLauncher: ActivityResultLauncher<Array<String>>
    private var locationPermissionRequestActive = false
    private var requiredSystemSetupAllowed = false
    private var enterprisePairingQrScanActive = false
    private var patrolViewModel: PatrolViewModel? = null
    private var nfcAdapter: NfcAdapter? = null
    private var nfcToneGenerator: ToneGenerator? = null
    private var patrolToneGenerator: ToneGenerator? = null
    private var patrolSignalFusedLocationClient: FusedLocationProviderClient? = null
    private var patrolSignalFusedLocationCallback: LocationCallback? = null

    fun startPatrolGpsSignalUpdates() {
        // Already running; continuing would register a second callback on the same client.
        if (patrolSignalFusedLocationCallback != null) {
            return
        }
        // No request is made without permission or with location services off. Accuracy is cleared
        // so no stale value stays visible.
        if (!hasLocationPermission() || !isLocationServicesEnabled()) {
            patrolGpsAccuracyMeters = null
            return
        }

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // The result may carry no location; such batches are ignored.
                val location = locationResult.lastLocation ?: return
                patrolGpsAccuracyMeters = if (location.hasAccuracy()) location.accuracy else null
                adminGpsSample = location.toGpsLocationSample()
            }
        }

        // Both fields are set before the request so the guard above blocks a second start while it
        // is pending; the failure listener clears them so a later call can retry.
        patrolSignalFusedLocationClient = fusedLocationClient
        patrolSignalFusedLocationCallback = locationCallback
        // High-accuracy updates every 5000 ms, never faster than 2000 ms. The first fix is
        // delivered without waiting for an accurate one.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L)
            .setMinUpdateIntervalMillis(2000L)
            .setWaitForAccurateLocation(false)
            .build()
        fusedLocationClient.requestLocationUpdates(request, locationCallback, mainLooper)
            .addOnFailureListener {
                patrolSignalFusedLocationCallback = null
                patrolSignalFusedLocationClient = null
                patrolGpsAccuracyMeters = null
            }
    }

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

    private fun enableNfcForegroundDispatch() {
        val adapter = nfcAdapter ?: return
        if (!adapter.isEnabled) {
            return
        }
        // SINGLE_TOP sends tag intents to this running instance instead of starting a new one.
        // FLAG_MUTABLE lets the system fill in the tag extras.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        // Null filters and tech lists route every tag to this activity while it is in the
        // foreground.
        adapter.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    private fun disableNfcForegroundDispatch() {
        nfcAdapter?.disableForegroundDispatch(this)
    }

    private fun ensureRequiredRuntimeAccess() {
        if (!hasLocationPermission() && !locationPermissionRequestActive) {
            locationPermissionRequestActive = true
            locationPermissionLauncher.launch(LOCATION_PERMISSIONS)
        }
    }

    /**
     * Runtime permission is requested on every pass once a mode is selected. System settings
     * screens are opened at most once per app version code.
     */
    private fun maybeRunRequiredSetup() {
        if (!requiredSystemSetupAllowed) return
        if (!hasSelectedAppMode()) return
        ensureRequiredRuntimeAccess()
        if (!shouldPromptRequiredSetup()) {
            return
        }

        // The prompt is marked before settings open, so returning from them does not prompt again
        // in this version.
        markRequiredSetupPrompted()
        ensureRequiredSystemAccess()
    }

    private fun hasSelectedAppMode(): Boolean = setupPrefs.getBoolean("initial_mode_selected_v3", false)

    private fun markAppModeSelected() {
        setupPrefs.edit {
            putBoolean("initial_mode_selected_v3", true)
        }
        // Bumped after the preference is written so readers of the counter see the mode as
        // selected.
        appModeSelectionVersion += 1
    }

    fun allowRequiredSystemSetup() {
        if (!requiredSystemSetupAllowed) {
            requiredSystemSetupAllowed = true
        }
        maybeRunRequiredSetup()
    }

    private fun shouldPromptRequiredSetup(): Boolean {
        val prefs = setupPrefs
        // The default of -1 differs from any real version code, so a fresh install prompts.
        val lastPromptVersion = prefs.getLong("last_setup_prompt_version", -1L)
        return lastPromptVersion != currentAppVersionCode()
    }

    private fun markRequiredSetupPrompted() {
        setupPrefs.edit {
            putLong("last_setup_prompt_version", currentAppVersionCode())
        }
    }

    @Suppress("DEPRECATION")
    private fun currentAppVersionCode(): Long {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists only from API 28. Older devices use the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
    }

    private fun currentPhoneIdentity(appMode: String): PhoneIdentity {
        // ANDROID_ID can be null or blank. Every such phone then shares the id
        // "guard:unknown-phone".
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: "unknown-phone"
        val phoneId = "guard:$androidId"
        // Identical trimmed manufacturer and model appear once. If both are blank the name is
        // "Patrola phone".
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

    private fun startEnterprisePairingQrScan(onFinished: (Boolean) -> Unit) {
        // Only one scan at a time. The flag is cleared in the completion listener.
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
                if (payload.isBlank()) {
                    Toast.makeText(this, mobileText("No pairing QR found."), Toast.LENGTH_LONG).show()
                } else {
                    // A missing view model counts as not paired.
                    paired = patrolViewModel?.pairEnterprisePhoneFromPayload(
                        payload = payload,
                        identity = currentPhoneIdentity("Enterprise")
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
                // The completion listener runs after success, cancel or failure, so onFinished
                // always receives the final result.
                enterprisePairingQrScanActive = false
                onFinished(paired)
            }
    }

    private fun ensureRequiredSystemAccess() {
        val nfcEnabled = nfcAdapter?.isEnabled == true
        if (nfcEnabled) {
            // The flag is reset once NFC is on, so a later disable opens settings again.
            hasOpenedNfcSettings = false
        } else if (!hasOpenedNfcSettings) {
            hasOpenedNfcSettings = true
            openNfcSettings()
            // Returns so the location screen is not opened on top of NFC settings. Location is
            // checked on a later pass.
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

    fun openNfcSettings() {
        val primaryIntent = Intent(Settings.ACTION_NFC_SETTINGS)
        val fallbackIntent = Intent(Settings.ACTION_WIRELESS_SETTINGS)

        when {
            primaryIntent.resolveActivity(packageManager) != null -> startActivity(primaryIntent)
            fallbackIntent.resolveActivity(packageManager) != null -> startActivity(fallbackIntent)
            else -> Toast.makeText(this, mobileText("NFC settings are not available on this device."), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openLocationSettings() {
        val primaryIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        val fallbackIntent = Intent(Settings.ACTION_SETTINGS)

        when {
            primaryIntent.resolveActivity(packageManager) != null -> startActivity(primaryIntent)
            fallbackIntent.resolveActivity(packageManager) != null -> startActivity(fallbackIntent)
            else -> Toast.makeText(this, mobileText("Location settings are not available on this device."), Toast.LENGTH_SHORT).show()
        }
    }

    fun playNfcScanTone() {
        (nfcToneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90).also {
            nfcToneGenerator = it
        }).startTone(ToneGenerator.TONE_PROP_BEEP, 180)
    }

    fun playNfcWarningTone() {
        (nfcToneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90).also {
            nfcToneGenerator = it
        }).startTone(ToneGenerator.TONE_SUP_ERROR, 350)
    }

    private fun playPatrolStartTone() {
        (patrolToneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90).also {
            patrolToneGenerator = it
        }).startTone(ToneGenerator.TONE_PROP_ACK, 180)
    }

    private fun playPatrolStopTone(allCheckpointsScanned: Boolean) {
        val generator = patrolToneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90).also {
            patrolToneGenerator = it
        }
        // A full round plays a longer confirm tone (520 ms); an incomplete one plays a shorter
        // NACK (260 ms).
        if (allCheckpointsScanned) {
            generator.startTone(ToneGenerator.TONE_CDMA_CONFIRM, 520)
        } else {
            generator.startTone(ToneGenerator.TONE_PROP_NACK, 260)
        }
    }

    companion object {
        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }
}
