package si.bellezo.patrola.data.repository

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import si.bellezo.patrola.canReconnectEnterpriseHistory
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.PatrolaDatabase

class PatrolRepository(
    private val database: PatrolaDatabase,
    private val appSettingsDao: AppSettingsDao,
) {
    companion object

    /**
     * Returns null when the URL or code is blank, or when provisioning returns null. Refusals are
     * thrown by error() as IllegalStateException before any settings are written.
     */
    suspend fun pairEnterprisePhone(
        syncApiBaseUrl: String,
        provisioningCode: String,
        phoneIdentity: PhoneIdentity,
    ): EnterpriseMobileConfigSyncResult? {
        val existingSettings = appSettingsDao.getSettings()

        // Do not auto-clear an existing local database that still holds records from the
        // retired standalone version.
        if (existingSettings?.enterpriseSyncReason == "legacy_standalone_recovery_required") {
            error(
                "This phone contains records from the retired standalone version. Contact your administrator " +
                    "to recover them before connecting. Local records have not been deleted.",
            )
        }
        // A non-blank stored token means the phone is enrolled, so a second company is refused
        // here.
        if (!existingSettings?.enterpriseSyncToken.isNullOrBlank()) {
            error("This phone is already enrolled. Unenroll it safely before assigning another company.")
        }

        // Trailing slashes are dropped so appended paths do not double them, e.g. "base/ " becomes
        // "base".
        val cleanSyncBaseUrl = syncApiBaseUrl.trim().trimEnd('/')
        val cleanProvisioningCode = provisioningCode.trim()
        // Blank input returns null before any network call.
        if (cleanSyncBaseUrl.isBlank() || cleanProvisioningCode.isBlank()) return null

        // A disconnected phone is never implicitly exposed to a new organization. Reconnecting
        // is allowed only when the backend confirms that this code points at the original
        // company and site already stored locally. This is checked before provisioning.
        val Reconnecting =
            existingSettings?.enterpriseSyncReason == "device_not_enrolled" ||
                !existingSettings?.enterpriseCompanyId.isNullOrBlank()
        if (Reconnecting) {
            val endpoint = cleanSyncBaseUrl.toSyncEndpoint("/api/phones/provisioning-status")
                ?: error("Check organization pairing and Sync API connection.")
            val responseText = httpGet(
                "$endpoint?provisioningCode=${URLEncoder.encode(cleanProvisioningCode, "UTF-8")}",
            )
            val json = JSONObject(responseText)
            if (!canReconnectEnterpriseHistory(
                    existingCompanyId = existingSettings?.enterpriseCompanyId,
                    existingLocationId = existingSettings?.enterpriseLocationId,
                    provisionedCompanyId = json.optJSONObject("company")?.optCleanString("id"),
                    provisionedLocationId = json.optJSONObject("location")?.optCleanString("id"),
                )
            ) {
                error("Reconnect this phone to its original organization and site. Local history has been retained.")
            }
        }

        // A null result returns before settings or tables are changed.
        val provisioned = provisionEnterprisePhone(
            syncApiBaseUrl = cleanSyncBaseUrl,
            provisioningCode = cleanProvisioningCode,
            deviceId = phoneIdentity.phoneId,
            displayName = phoneIdentity.phoneName,
        ) ?: return null
        if (Reconnecting) {
            // This second check uses the IDs from the actual provisioning response, since they can
            // differ from what the status endpoint reported before provisioning.
            if (!canReconnectEnterpriseHistory(
                    existingCompanyId = existingSettings?.enterpriseCompanyId,
                    existingLocationId = existingSettings?.enterpriseLocationId,
                    provisionedCompanyId = provisioned.companyId,
                    provisionedLocationId = provisioned.locationId,
                )
            ) {
                error("Reconnect this phone to its original organization and site. Local history has been retained.")
            }
        }
        // A brand-new phone without an enterprise credential starts from a clean database.
        // A disconnected same-site phone keeps its local data; only its token is replaced.
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        val freshDatabaseForNewEnterprise =
            !Reconnecting && settings.enterpriseSyncToken.isNullOrBlank()
        if (freshDatabaseForNewEnterprise) {
            // Clearing runs on the IO dispatcher, off the calling thread.
            withContext(Dispatchers.IO) { database.clearAllTables() }
        }
        // After a wipe, defaults are used instead of the old row so no earlier company, site or
        // token carries over.
        val settingsForReconfiguration =
            if (freshDatabaseForNewEnterprise) defaultAppSettings() else settings

        appSettingsDao.upsertSettings(
            settingsForReconfiguration.copy(
                cloudMode = "Enterprise",
                enterpriseNfcScanSyncAble = false,
                enterpriseSyncLastError = null,
                enterpriseSyncReason = null,
                enterpriseSyncBaseUrl = cleanSyncBaseUrl,
                enterpriseSyncToken = provisioned.syncToken,
                enterprisePhoneId = provisioned.phoneId,
                enterpriseCompanyId = provisioned.companyId,
                enterpriseLocationId = provisioned.locationId,
                enterprisePatrolPersonnelId = provisioned.patrolPersonnelId,
                enterpriseSyncLastAttemptAtMillis = System.currentTimeMillis(),
            ),
        )

        // Upload all NFC scans that were made before the phone was assigned to a site.
        if (provisioned.isNfcSyncAble) runCatching { uploadAllLocalNfcPairingScansForEnterprise() }

        // Upload patrol activity created before enterprise assignment
        runCatching { uploadEnterprisePatrolActivity(cleanSyncBaseUrl, provisioned.syncToken) }

        // Upload failures above are swallowed by runCatching, so the config sync result decides
        // what pairing returns.
        return syncEnterpriseMobileConfigAfterPairing(cleanSyncBaseUrl, provisioned.syncToken)
    }

}
