package si.bellezo.patrola.data.repository

import kotlinx.coroutines.delay
import org.json.JSONObject
import si.bellezo.patrola.data.local.AppSettingsDao

class PatrolRepository(private val appSettingsDao: AppSettingsDao) {

    private suspend fun syncEnterpriseMobileConfigAfterPairing(
        syncApiBaseUrl: String,
        syncToken: String
    ): EnterpriseMobileConfigSyncResult {
        val normalizedBaseUrl = syncApiBaseUrl.trim().trimEnd('/')
        val normalizedToken = syncToken.trim()
        // Read once before any fetch, so every apply checks against the same pre-sync settings
        // version. It is null when no settings row exists.
        val localVersion = appSettingsDao.getSettings()?.updatedAtEpochMillis
        var config = fetchEnterpriseMobileConfig(normalizedBaseUrl, normalizedToken)
        // Refetch up to 8 times, 1.5 s apart, until the config carries a web mobile config package.
        repeat(8) {
            if (hasWebMobileConfigPackage(config)) {
                return applyAndAcknowledgeMobileConfig(normalizedBaseUrl, normalizedToken, config, localVersion)
            }
            delay(1500)
            config = fetchEnterpriseMobileConfig(normalizedBaseUrl, normalizedToken)
        }
        // After the retries, the last fetched config is applied even without a package.
        return applyAndAcknowledgeMobileConfig(normalizedBaseUrl, normalizedToken, config, localVersion)
    }

    private suspend fun applyAndAcknowledgeMobileConfig(
        syncApiBaseUrl: String,
        syncToken: String,
        config: JSONObject,
        expectedLocalVersion: Long?
    ): EnterpriseMobileConfigSyncResult {
        val result = applyEnterpriseMobileConfig(syncApiBaseUrl, syncToken, config, expectedLocalVersion)
        val configRevision = config.optJSONObject("mobileConfigPackage")?.optString("configRevision").orEmpty()
        // The config is applied first. The ack is sent only for a non-blank revision, and its
        // response never changes the returned result.
        if (configRevision.isNotBlank()) {
            httpPostJson(
                "$syncApiBaseUrl/api/mobile/config-ack",
                JSONObject()
                    .put("configRevision", configRevision)
                    .toString(),
                mapOf("X-Patrola-Device-Token" to syncToken)
            )
        }
        return result
    }
}
