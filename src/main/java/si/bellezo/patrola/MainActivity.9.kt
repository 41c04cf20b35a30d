package si.bellezo.patrola

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import si.bellezo.patrola.data.repository.GpsLocationSample

class MainActivity : ComponentActivity() {
    private var checkpointFusedLocationCallback: LocationCallback? = null
    private var checkpointFusedLocationClient: FusedLocationProviderClient? = null
    private var checkpointGpsCaptureListener: LocationListener? = null
    private var checkpointGpsBestSample: GpsLocationSample? = null
    private var orientationSensorListener: SensorEventListener? = null
    private var orientationSensorManager: SensorManager? = null

    companion object {
        private val LOCATION_PERMISSIONS =
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
    }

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
        // Stored before the request so a stop issued before registration completes can still
        // cancel it.
        checkpointFusedLocationClient = fusedLocationClient
        checkpointFusedLocationCallback = callback
        // Asks for a fix every second with no distance threshold, so updates keep arriving while
        // stationary, without waiting for an accurate first fix.
        val request =
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
                .setMinUpdateIntervalMillis(1_000L)
                .setMinUpdateDistanceMeters(0f)
                .setWaitForAccurateLocation(false)
                .build()
        fusedLocationClient.requestLocationUpdates(
            request,
            callback,
            mainLooper,
        ).addOnFailureListener {
            // Clearing these on failure keeps stopCheckpointGpsCapture from removing a callback
            // that was never registered.
            checkpointFusedLocationCallback = null
            checkpointFusedLocationClient = null
        }
    }

    private fun startPlatformCheckpointGpsCapture(locationManager: LocationManager) {
        val listener =
            LocationListener { location ->
                updateCheckpointGpsCapture(location.toGpsLocationSample())
            }
        checkpointGpsCaptureListener = listener
        // One listener serves every provider, so a single removeUpdates call detaches all of them.
        // An empty list requests nothing.
        enabledLocationProviders(locationManager).forEach { provider ->
            locationManager.requestLocationUpdates(
                provider,
                1_000L,
                0f,
                listener,
            )
        }
    }

    private fun updateCheckpointGpsCapture(sample: GpsLocationSample) {
        val previousBest = checkpointGpsBestSample
        if (sample.isBetterThan(previousBest)) {
            checkpointGpsBestSample = sample
        }
        // After the first sample the best sample is never null, so "None" only appears before any
        // fix.
        setCheckpointGpsCaptureState(
            getCheckpointGpsCaptureState().copy(
                isCapturing = true,
                currentQualityLabel = sample.accuracyLabel(),
                bestQualityLabel = checkpointGpsBestSample?.accuracyLabel() ?: "None",
                currentSample = sample,
                bestSample = checkpointGpsBestSample,
            )
        )
    }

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
        // Dropping the best sample makes the next capture start ranking from scratch.
        checkpointGpsBestSample = null
        setCheckpointGpsCaptureState(CheckpointGpsCaptureUiState())
    }

    private fun startOrientationTracking() {
        // Prevents registering a second listener while one is active.
        if (orientationSensorListener != null) return
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The game rotation vector ignores the magnetic field, so its azimuth is not referenced to
        // north. With neither sensor, tracking stays off and the listener remains null.
        val sensor =
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                ?: sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
                ?: return
        val listener =
            object : SensorEventListener {
                // Reused across events to avoid allocating on every sensor update.
                private val rotationMatrix = FloatArray(9)
                private val orientationAngles = FloatArray(3)

                override fun onSensorChanged(event: SensorEvent) {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                    SensorManager.getOrientation(rotationMatrix, orientationAngles)
                    val azimuthDegrees = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                    // Azimuth arrives in -180..180 degrees and is mapped to 0..360: -90 becomes
                    // 270, while 90 becomes 450 % 360 = 90.
                    setDeviceHeadingDegrees((azimuthDegrees + 360f) % 360f)
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
            }
        orientationSensorManager = sensorManager
        orientationSensorListener = listener
        sensorManager.registerListener(
            listener,
            sensor,
            SensorManager.SENSOR_DELAY_UI,
        )
    }

    private fun stopOrientationTracking() {
        // No-op when tracking was never started.
        val listener = orientationSensorListener ?: return
        orientationSensorManager?.unregisterListener(listener)
        orientationSensorListener = null
        orientationSensorManager = null
    }

    /**
     * Coarse permission alone is enough to return true.
     */
    fun hasLocationPermission(): Boolean =
        LOCATION_PERMISSIONS.any { permission ->
            ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED
        }

    fun isLocationServicesEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val systemLocationEnabled =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                false
            }
        // Any provider query that throws counts as disabled rather than crashing. Below API P this
        // is the only signal, since the system-wide flag is treated as off.
        val providerEnabled =
            runCatching {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.getProviders(true).isNotEmpty()
            }.getOrDefault(false)
        return systemLocationEnabled || providerEnabled
    }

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
     * GPS is listed only with fine permission; network is listed whenever enabled.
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
     * A non-positive fix time is replaced by the current clock so samples stay orderable by
     * recency.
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
     * Accuracy worse than 30 m, or no accuracy at all, counts as bad.
     */
    private fun GpsLocationSample.isBadGpsSignal(): Boolean =
        (accuracyMeters ?: Float.MAX_VALUE) > 30.0f

    /**
     * Missing accuracy ranks as worst (Float.MAX_VALUE), and equal accuracy goes to the newer fix,
     * so two samples without accuracy still rank by recency.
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
     * API 33 and later use the typed extra lookup; earlier versions use the deprecated untyped
     * one.
     */
    private fun Intent.getNfcTag(): Tag? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(NfcAdapter.EXTRA_TAG)
        }

    /**
     * Each byte becomes two uppercase hex digits, negatives as unsigned: [0x0A, -1] gives "0AFF".
     */
    private fun ByteArray.toHexString(): String =
        joinToString(separator = "") { byte -> "%02X".format(byte) }

}
