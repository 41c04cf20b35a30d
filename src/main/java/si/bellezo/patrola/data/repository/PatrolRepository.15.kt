package si.bellezo.patrola.data.repository

import org.json.JSONObject
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.AppUserRole

class PatrolRepository(
    private val appUserDao: AppUserDao,
    private val appSettingsDao: AppSettingsDao
) {
    // Resolves which patrol user a device should run as and saves the resulting device settings.
    private suspend fun resolveEnterpriseDeviceUser(
        deviceConfig: JSONObject?,
        now: Long
    ) {
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        val mode = cleanDeviceUserModeName(settings.deviceUserMode)
        if (mode != "PERSONAL") {
            // Only writes when a personal user is still set, so other modes skip a needless save.
            if (settings.personalDeviceUserId != null) {
                appSettingsDao.upsertSettings(settings.copy(personalDeviceUserId = null, updatedAt = now))
            }
            return
        }

        val defaultName = deviceConfig?.optCleanString("defaultUserName")
        val defaultUserId = deviceConfig?.optCleanString("defaultUserId")
        val candidates = appUserDao.getAllPatrolUsers().filter { it.isActive && it.role == AppUserRole.USER }
        // A default user is only taken when exactly one candidate matches.
        val match = if (defaultUserId != null) {
            candidates.singleOrNull { it.serverUserId == defaultUserId }
        } else {
            candidates.singleOrNull {
                defaultName != null && reportDisplayName(it).equals(defaultName, ignoreCase = true)
            }
        }

        // Saved even when nothing matched, so an earlier personal user is replaced by null.
        appSettingsDao.upsertSettings(
            settings.copy(
                deviceUserMode = "PERSONAL",
                personalDeviceUserId = match?.appUserId,
                updatedAt = now
            )
        )
    }

}
