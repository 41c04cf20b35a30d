/*
 * Reads and changes rows of app_users: single inserts and updates, lookups by id or normalized NFC
 * tag, counts filtered by isActive and role, and one bulk deactivation. Roles are matched as the
 * literal texts 'USER', 'OWNER' and 'ADMIN'.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AppUserDao {
    /**
     * ABORT makes a conflicting insert throw instead of replacing; on success, the returned Long
     * is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertUser(user: AppUserEntity): Long

    @Update
    suspend fun updateUser(user: AppUserEntity)

    @Query("SELECT * FROM app_users WHERE userId = :userId LIMIT 1")
    suspend fun getUserById(userId: Long): AppUserEntity?

    @Query("SELECT * FROM app_users WHERE isActive = 1 ORDER BY displayName COLLATE NOCASE ASC")
    fun observeActiveUsers(): Flow<List<AppUserEntity>>

    /**
     * Returns every row, including inactive and admin rows. Role sorts by its plain text, and only
     * displayName ignores case.
     */
    @Query("SELECT * FROM app_users ORDER BY role, displayName COLLATE NOCASE ASC")
    suspend fun getAllPatrolUsers(): List<AppUserEntity>

    /**
     * If several active users share one tag, the one with the highest userId wins.
     */
    @Query("SELECT * FROM app_users WHERE normalizedTagUid = :normalizedTagUid AND isActive = 1 ORDER BY userId DESC LIMIT 1")
    suspend fun getUserByNfcTagUid(normalizedTagUid: String): AppUserEntity?

    @Query("SELECT COUNT(*) FROM app_users")
    suspend fun getUserCount(): Int

    @Query("SELECT COUNT(*) FROM app_users WHERE isActive = 1")
    suspend fun getActiveUserCount(): Int

    @Query("SELECT COUNT(*) FROM app_users WHERE isActive = 1 AND role = 'USER'")
    suspend fun getActivePatrolUserCount(): Int

    @Query("SELECT * FROM app_users WHERE isActive = 1 AND role IN ('OWNER', 'ADMIN')")
    suspend fun getActiveAdmins(): List<AppUserEntity>

    @Query("SELECT COUNT(*) FROM app_users WHERE isActive = 1 AND role IN ('OWNER', 'ADMIN')")
    suspend fun getActiveAdminCount(): Int

    /**
     * Returns 0 when the given user is the only active OWNER or ADMIN.
     */
    @Query("SELECT COUNT(*) FROM app_users WHERE isActive = 1 AND role IN ('OWNER', 'ADMIN') AND userId != :userId")
    suspend fun getActiveAdminCountExcept(userId: Long): Int

    /**
     * Only active USER rows change; OWNER and ADMIN rows keep their isActive value and timestamp.
     */
    @Query("UPDATE app_users SET isActive = 0, updatedAtEpochMillis = :updatedAtEpochMillis WHERE role = 'USER' AND isActive = 1")
    suspend fun deactivateActivePatrolUsers(updatedAtEpochMillis: Long)
}
