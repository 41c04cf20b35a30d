/*
 * Writes a login log row for a user on this phone and returns its id. recordLogin cleans the app
 * mode, returns null if logging is off for it, and reuses an open login by the same user.
 * Otherwise it closes the phone's open logins and inserts a new unsynced row. It then triggers
 * enterprise sync.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppUserEntity
import si.bellezo.patrola.data.local.LoginLogEntity

class UserLoginRecorder(private val phoneIdentity: PhoneIdentity, private val repository: PatrolRepository, private val user: AppUserEntity, private val loginMethod: String) {
    suspend fun recordLogin(): Long? {
        val appMode = cleanAppMode(phoneIdentity.appMode)
        if (!loginLogsEnabled(appMode)) return null
        // Throws IllegalStateException before any row changes if another user's patrol is active.
        check(repository.canResumePatrolAs(user.appUserId)) { "The active patrol belongs to another user." }
        val settings = repository.appSettingsDao.getSettings() ?: defaultAppSettings()
        val now = System.currentTimeMillis()
        val existingOpenLogin = repository.loginLogDao.getOpenLogin(phoneIdentity.phoneId)
        // A repeated login by the same user returns the open row's id and writes nothing.
        if (existingOpenLogin != null && existingOpenLogin.appUserId == user.appUserId) return existingOpenLogin.loginLogId
        // Earlier open rows for this phone end at the same instant the new login starts.
        repository.loginLogDao.closeOpenLoginLogsForPhone(phoneId = phoneIdentity.phoneId, logoutAtEpochMillis = now)

        val loginId = repository.loginLogDao.insertLoginLog(
            LoginLogEntity(
                appUserId = user.appUserId,
                userName = reportDisplayName(user),
                userCompany = user.company,
                personType = user.personType,
                phoneId = phoneIdentity.phoneId,
                phoneName = phoneIdentity.phoneName,
                appMode = appMode,
                siteName = settings.siteName,
                siteAddress = settings.siteAddress,
                loginMethod = loginMethod,
                loginAtEpochMillis = now,
                synced = false
            )
        )
        repository.syncEnterprisePatrolActivityIfConfigured()
        return loginId
    }
}
