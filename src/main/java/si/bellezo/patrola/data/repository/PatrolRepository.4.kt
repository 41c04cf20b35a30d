package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.AppUserRole
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.DeviceUserMode
import si.bellezo.patrola.data.local.UserLoginMethod

class PatrolRepository(
    private val appUserDao: AppUserDao,
    private val checkpointDao: CheckpointDao,
    private val appSettingsDao: AppSettingsDao
) {
    /**
     * Returns false only when the shared tag is already taken, and nothing is saved in that case.
     */
    suspend fun updateUserLoginSettings(
        method: UserLoginMethod,
        sharedNfcTagUid: String?
    ): Boolean {
        // With no stored settings row, defaults are used and the upsert below creates the row.
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        val normalizedSharedNfc = sharedNfcTagUid?.toNormalizedTagUid().cleanOptional()
        if (method == UserLoginMethod.SHARED_NFC_USER_SELECT && normalizedSharedNfc != null) {
            // The shared login tag must not already belong to a user or, unless sharing is enabled, to a checkpoint
            if (appUserDao.getUserByNfcTagUid(normalizedSharedNfc) != null) return false
            if (!current.nfcUserTagSharingEnabled &&
                checkpointDao.getActiveCheckpointByTagUid(normalizedSharedNfc) != null
            ) return false
        }
        // The tag is kept only for SHARED_NFC_USER_SELECT and cleared for other methods. The
        // sync-pending flag stays set once set. Outside enterprise mode the earlier sync reason is
        // kept.
        appSettingsDao.upsertSettings(
            current.copy(
                defaultUserLoginMethod = method.name,
                sharedUserLoginNfcTagUid = if (method == UserLoginMethod.SHARED_NFC_USER_SELECT) normalizedSharedNfc else null,
                enterpriseSyncPending = current.enterpriseSyncPending || current.appMode == ENTERPRISE_MODE,
                enterpriseSyncReason = if (current.appMode == ENTERPRISE_MODE) "user_login_method_changed" else current.enterpriseSyncReason,
                updatedAtMillis = System.currentTimeMillis()
            )
        )
        return true
    }

    suspend fun updateDeviceUserSettings(
        mode: DeviceUserMode,
        personalUserId: Long?
    ): Boolean {
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        // A personal user id is kept only if that user exists and has the USER role.
        val checkedPersonalUserId = if (mode == DeviceUserMode.PERSONAL) {
            personalUserId?.let { userId ->
                appUserDao.getUserById(userId)?.takeIf { user ->
                    user.role == AppUserRole.USER
                }?.appUserId
            }
        } else {
            null
        }
        // PERSONAL without a valid user id falls back to SHARED, so PERSONAL is never stored
        // without a user.
        val safeDefaultMode = when {
            mode == DeviceUserMode.PERSONAL && checkedPersonalUserId != null -> DeviceUserMode.PERSONAL
            else -> DeviceUserMode.SHARED
        }
        appSettingsDao.upsertSettings(
            current.copy(
                defaultDeviceUserMode = safeDefaultMode.name,
                defaultDeviceUserId = checkedPersonalUserId,
                enterpriseSyncPending = current.enterpriseSyncPending || current.appMode == ENTERPRISE_MODE,
                enterpriseSyncReason = if (current.appMode == ENTERPRISE_MODE) "device_user_mode_changed" else current.enterpriseSyncReason,
                updatedAtMillis = System.currentTimeMillis()
            )
        )
        return true
    }

    suspend fun isSharedUserLoginNfcTag(tagUid: String): Boolean {
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // The stored tag was normalized when saved, so only the incoming tag needs normalizing
        // here.
        return settings.sharedUserLoginNfcTagUid.cleanOptional() == tagUid.toNormalizedTagUid()
    }

    // Soft delete: releases the user's NFC tag and deactivates the record
    suspend fun deleteUser(userId: Long): Boolean {
        val user = appUserDao.getUserById(userId) ?: return false
        assignUserNfcTag(userId, null)
        appUserDao.updateUser(
            user.copy(
                isActive = false,
                updatedAtMillis = System.currentTimeMillis()
            )
        )
        return true
    }

}

private const val ENTERPRISE_MODE = "Enterprise"
