package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.AppUserEntity
import si.bellezo.patrola.data.local.AppUserRole
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.GuardDao
import si.bellezo.patrola.data.local.GuardEntity
import si.bellezo.patrola.security.PasswordHashes

class PatrolRepository(

    private val appUserDao: AppUserDao,
    private val guardDao: GuardDao,
    private val checkpointDao: CheckpointDao,
    private val appSettingsDao: AppSettingsDao,
) {
    /**
     * Adds a normal user account together with a matching guard record.
     *
     * The current app settings are read first to apply the user limit and company name rules.
     * Returns the new user id, or null when the first name is blank or the user limit is reached.
     */
    suspend fun addUser(user: NewUser): Long? {
        val firstName = user.firstName.trim()
        val password = user.password.cleanOptional()
        // A missing settings row falls back to the defaults, so the limit and company rules still
        // apply.
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Company always comes from the app settings, never from the caller's input.
        val company = settings.companyName.toUserCompanyName()
        if (firstName.isBlank()) {
            return null
        }
        // The limit is inclusive of existing users, so with a limit of 5 and 5 active patrol users
        // the sixth add returns null and nothing is inserted.
        if (appUserDao.getActivePatrolUserCount() >= settings.usersLimit) {
            return null
        }
        // One timestamp serves both creation fields and the guard employee number, e.g.
        // "U-1700000000000".
        val now = System.currentTimeMillis()
        val userId = appUserDao.insertUser(
            AppUserEntity(
                firstName = firstName,
                lastName = user.lastName.cleanOptional(),
                company = company,
                personType = user.personType.cleanOptional(),
                nfcTagUid = null,
                phone = user.phone.cleanOptional(),
                email = user.email.cleanOptional(),
                passwordHash = password?.let(PasswordHashes::hash),
                role = AppUserRole.USER,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
            ),
        )
        // Every new user also gets its own guard row.
        guardDao.insertGuard(
            GuardEntity(
                fullName = listOfNotNull(firstName, user.lastName.cleanOptional()).joinToString(" "),
                employeeNumber = "U-$now",
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
            ),
        )
        return userId
    }

    /**
     * Updates an existing normal user.
     *
     * Returns false when the user does not exist or the first name is blank. A blank
     * password keeps the existing password hash.
     */
    suspend fun updateUser(user: UserUpdate): Boolean {
        val existingUser = appUserDao.getUserById(user.userId) ?: return false
        val firstName = user.firstName.trim()
        val password = user.password.cleanOptional()
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        val company = settings.companyName.toUserCompanyName()
        if (firstName.isBlank()) {
            return false
        }
        // Role is forced back to USER on every update, and the NFC tag is left as stored.
        appUserDao.updateUser(
            existingUser.copy(
                firstName = firstName,
                lastName = user.lastName.cleanOptional(),
                company = company,
                personType = user.personType.cleanOptional(),
                phone = user.phone.cleanOptional(),
                email = user.email.cleanOptional(),
                passwordHash = password?.let { PasswordHashes.hash(it) } ?: existingUser.passwordHash,
                role = AppUserRole.USER,
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
        return true
    }

    /**
     * Assigns or clears an NFC tag assigned to a normal user account.
     *
     * @param tagUid Raw UID from the NFC reader. It is normalized and used for user
     * lookup, checkpoint conflict checks and shared-login-tag checks.
     */
    suspend fun assignUserNfcTag(userId: Long, tagUid: String?): Boolean {
        val user = appUserDao.getUserById(userId) ?: return false
        if (user.role != AppUserRole.USER) {
            return false
        }
        // A null or blank UID becomes null and clears the user's tag, skipping all conflict
        // checks.
        val normalizedTagUid = tagUid?.toNormalizedTagUid().cleanOptional()
        if (normalizedTagUid != null) {
            val existingUser = appUserDao.getUserByNfcTagUid(normalizedTagUid)
            // Reassigning the tag the user already holds is allowed; only another user's tag is
            // refused.
            if (existingUser != null && existingUser.appUserId != userId) {
                return false
            }
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            // With sharing disabled, a tag bound to an active checkpoint cannot become a personal
            // tag.
            if (!settings.nfcUserTagSharingEnabled &&
                checkpointDao.getActiveCheckpointByTagUid(normalizedTagUid) != null
            ) {
                return false
            }
            // The shared login tag is never accepted as a personal tag, whatever the sharing
            // setting.
            if (settings.sharedUserLoginNfcTagUid.cleanOptional() == normalizedTagUid) {
                return false
            }
        }
        appUserDao.updateUser(
            user.copy(
                nfcTagUid = normalizedTagUid,
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
        return true
    }

}
