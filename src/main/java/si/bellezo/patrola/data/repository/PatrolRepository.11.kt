package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppSettingsEntity

class PatrolRepository(
    internal val appSettingsDao: AppSettingsDao,
) {
    suspend fun syncEnterpriseMobileConfigIfConfigured(): EnterpriseMobileConfigSyncResult? {
        // Pending NFC pairing scans are uploaded before the mode and credential checks, so this
        // runs even when the call then returns null.
        uploadAllLocalNfcPairingScansForEnterprise()
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        if (cleanAppMode(settings.appMode) != "Enterprise") return null
        // Null here means sync is skipped, not that it failed.
        val baseUrl = cleanOptional(settings.enterpriseSyncApiBaseUrl) ?: return null
        val token = cleanOptional(settings.enterpriseSyncToken) ?: return null

        return syncEnterpriseMobileConfig(baseUrl, token)
    }

    suspend fun currentEnterpriseSyncStatus(): EnterpriseSyncStatus {
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        return EnterpriseSyncStatus(
            selectedMode = cleanAppMode(settings.appMode),
            tokenConfigured = cleanAppMode(settings.appMode) == "Enterprise" && !settings.enterpriseSyncToken.isNullOrBlank(),
            enterpriseNfcSyncAble = settings.enterpriseNfcSyncAble,
        )
    }

    suspend fun clearEnterpriseEnrollment() {
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Only the enrollment-related fields are reset; everything else is kept.
        appSettingsDao.upsertSettings(
            current.copy(
                enterpriseSyncEnabled = false,
                enterpriseEnrollmentStatus = "device_not_enrolled",
                enterpriseSyncApiBaseUrl = null,
                enterpriseSyncToken = null,
                enterpriseNfcSyncAble = false,
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun syncEnterpriseMobileConfig(
        syncApiBaseUrl: String,
        syncToken: String,
    ): EnterpriseMobileConfigSyncResult {
        // Read before fetching and taken from the stored row only, so it is null when no settings
        // have been saved yet.
        val localVersion = appSettingsDao.getSettings()?.updatedAtEpochMillis
        val sync = fetchEnterpriseMobileConfig(syncApiBaseUrl, syncToken)
        // Trims whitespace and every trailing slash, e.g. " host/api// " becomes "host/api".
        val normalizedBaseUrl = syncApiBaseUrl.trim().trimEnd('/')
        val normalizedToken = syncToken.trim()

        return applyAndAcknowledgeMobileConfig(
            baseUrl = normalizedBaseUrl,
            token = normalizedToken,
            config = sync,
            localVersion = localVersion,
        )
    }

}
