package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.sync.PatrolSyncScheduler

class PatrolRepository(
    private val database: PatrolaDatabase,
) {
    private val appSettingsDao = database.appSettingsDao()

    // Schedules a background sync when enterprise mode is fully configured; the upload
    // result is not available here, so null is always returned.
    suspend fun syncEnterprisePatrolActivityIfConfigured(): EnterprisePatrolActivityUploadResult? {
        // With no stored settings row, the defaults decide the mode.
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        if (cleanAppMode(settings.appMode) != "Enterprise") return null
        // Both the URL and the token must survive cleaning before scheduling; their values are
        // only checked, never passed to the scheduler.
        settings.enterpriseSyncApiBaseUrl.cleanOptional() ?: return null
        settings.enterpriseSyncToken.cleanOptional() ?: return null

        PatrolSyncScheduler.enqueue(database.applicationContext)
        return null
    }

}
