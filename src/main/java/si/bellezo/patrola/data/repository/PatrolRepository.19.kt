package si.bellezo.patrola.data.repository

import java.time.Instant
import org.json.JSONObject
import si.bellezo.patrola.data.local.AppSettingsDao

class PatrolRepository(
    private val appSettingsDao: AppSettingsDao
) {

    suspend fun uploadEnterpriseNfcPairingScan(
        syncApiBaseUrl: String?,
        syncToken: String,
        tagUid: String,
        scanName: String,
        scanLocation: String,
        gpsSample: GpsLocationSample?
    ): EnterpriseNfcPairingUploadResult {
        val endpoint = syncApiBaseUrl.toSyncEndpoint("/api/mobile/nfc-pairing-scans")
            ?: throw IllegalArgumentException("Invalid Sync API URL: $syncApiBaseUrl")

        // scannedAt uses the GPS fix time when a sample exists, otherwise the current clock, as an
        // ISO-8601 UTC instant.
        val requestBody = JSONObject()
            .put("tagUid", tagUid.trim())
            .put("scanName", scanName.trim())
            .put("scanLocation", scanLocation.trim())
            .put("scannedAt", Instant.ofEpochMilli(gpsSample?.recordedAtEpochMillis ?: System.currentTimeMillis()).toString())
            .apply {
                if (gpsSample != null) {
                    put("gpsLatitude", gpsSample.latitude)
                    put("gpsLongitude", gpsSample.longitude)
                    // gpsAccuracyMeters is left out of the body when unknown.
                    gpsSample.accuracyMeters?.let { put("gpsAccuracyMeters", it) }
                }
            }
            .toString()

        val response = httpPostJson(
            endpoint,
            requestBody,
            mapOf("X-Patrola-Device-Token" to syncToken.trim())
        )
        val responseJson = JSONObject(response)
        // getString makes a missing scanId throw JSONException; a missing status becomes
        // "pending_review". The raw response is kept alongside.
        return EnterpriseNfcPairingUploadResult(
            responseJson.getString("scanId"),
            responseJson.optString("status", "pending_review"),
            responseJson.optString("receivedAt").cleanOptional(),
            response
        )
    }

    /**
     * Returns null without any request unless the mode is Enterprise and both base URL and token
     * survive cleanOptional.
     */
    suspend fun uploadEnterpriseNfcPairingScanIfConfigured(
        tagUid: String,
        scanName: String,
        scanLocation: String,
        gpsSample: GpsLocationSample?
    ): EnterpriseNfcPairingUploadResult? {
        // With no stored settings, defaults decide whether uploading happens.
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        if (settings.appMode.cleanAppMode() != "Enterprise") return null
        val baseUrl = settings.enterpriseSyncApiBaseUrl.cleanOptional() ?: return null
        val syncToken = settings.enterpriseSyncToken.cleanOptional() ?: return null
        return uploadEnterpriseNfcPairingScan(
            syncApiBaseUrl = baseUrl,
            syncToken = syncToken,
            tagUid = tagUid,
            scanName = scanName,
            scanLocation = scanLocation,
            gpsSample = gpsSample
        )
    }

}
