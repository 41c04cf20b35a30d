package si.bellezo.patrola.data.repository

import org.json.JSONObject
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.AppUserRole
import si.bellezo.patrola.data.local.PatrolSessionDao
import si.bellezo.patrola.security.PasswordHashes

class PatrolRepository(
    private val appUserDao: AppUserDao,
    private val patrolSessionDao: PatrolSessionDao,
    private val appSettingsDao: AppSettingsDao,
) {
    suspend fun loginUser(userId: Long, password: String): LoginResult {
        val user = appUserDao.getUserById(userId)
            ?: return LoginResult.InvalidCredentials
        if (user.role != AppUserRole.USER) {
            return LoginResult.InvalidCredentials
        }
        val activation = canResumePatrolAs(user.appUserId)
        if (!activation) {
            return LoginResult.InvalidCredentials
        }

        val storedHash = user.passwordHash.cleanOptional()
        val verified = storedHash?.let { PasswordHashes.verify(password.trim(), it) } == true
        // Re-hash outdated password hashes after a successful login.
        if (storedHash != null && verified && PasswordHashes.needsUpgrade(storedHash)) {
            appUserDao.updateUser(user.copy(passwordHash = PasswordHashes.hash(password.trim())))
        }
        // A user without a stored password hash is let in without a password check.
        return when {
            storedHash == null -> LoginResult.Success(user)
            verified -> LoginResult.Success(user)
            else -> LoginResult.InvalidCredentials
        }
    }

    suspend fun loginSettings(password: String): Boolean {
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        val cleanPassword = password.cleanOptional() ?: return false
        val verified = PasswordHashes.verify(cleanPassword, settings.adminPasswordHash)
        if (verified && PasswordHashes.needsUpgrade(settings.adminPasswordHash)) {
            appSettingsDao.upsertSettings(settings.copy(adminPasswordHash = PasswordHashes.hash(cleanPassword)))
        }
        return verified
    }

    suspend fun pendingLoginMethodChange(): JSONObject? {
        val settings = appSettingsDao.getSettings() ?: return null
        val token = settings.enterpriseSyncToken?.takeIf { it.isNotBlank() } ?: return null
        val url = settings.enterpriseSyncApiBaseUrl
            ?.toSyncEndpoint("/api/mobile/login-method-change")
            ?: return null
        val payload = httpGet(url, mapOf("X-Patrola-Device-Token" to token))
        return JSONObject(payload).optJSONObject("request")
    }

    suspend fun verifyLoginMethodNfc(
        requestId: String,
        userId: String,
        tagUid: String,
        password: String,
    ): JSONObject? {
        check(observeActiveSessionSnapshot(patrolSessionDao) == null) {
            "Finish the active patrol before changing login settings."
        }
        check(loginSettings(password)) { "Admin password is incorrect." }
        val settings = appSettingsDao.getSettings() ?: error("Phone is not connected.")
        val token = settings.enterpriseSyncToken ?: error("Phone is not connected.")
        val url = settings.enterpriseSyncApiBaseUrl
            ?.toSyncEndpoint("/api/mobile/login-method-change")
            ?: error("Phone is not connected.")
        val payload = JSONObject()
            .put("requestId", requestId)
            .put("userId", userId)
            .put("tagUid", tagUid)
            .put("adminPassword", password)
        val body = httpPostJson(url, payload.toString(), mapOf("X-Patrola-Device-Token" to token))
        return JSONObject(body).optJSONObject("request")
    }

    suspend fun updateSettingsPassword(password: String): Boolean {
        val cleanPassword = password.trim()
        if (cleanPassword.isBlank()) return false
        val currentSettings = appSettingsDao.getSettings() ?: defaultAppSettings()
        appSettingsDao.upsertSettings(
            currentSettings.copy(
                adminPasswordHash = PasswordHashes.hash(cleanPassword),
                settingsChangePending = true,
                settingsChangeReason = "admin_password_changed",
                updatedAt = System.currentTimeMillis(),
            ),
        )
        return true
    }
}
