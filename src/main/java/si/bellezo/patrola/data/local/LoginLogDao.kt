/*
 * Room DAO for login_logs: it inserts a row at login, later closes it by stamping the logout time
 * and duration, and reads rows back.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LoginLogDao {
    @Insert
    suspend fun insertLoginLog(log: LoginLogEntity): Long

    /**
     * Newest logins first, capped at 100 rows; the Flow emits again whenever the table changes.
     */
    @Query("SELECT * FROM login_logs ORDER BY loginAtEpochMillis DESC LIMIT 100")
    fun observeRecentLoginLogs(): Flow<List<LoginLogEntity>>

    /**
     * Duration is computed in SQL from the stored login time, e.g. login 1000 and logout 4000 give
     * 3000; synced is reset to 0 so the changed row counts as unsynced.
     */
    @Query(
        """
        UPDATE login_logs
        SET logoutAtEpochMillis = :logoutAtEpochMillis,
            durationMillis = :logoutAtEpochMillis - loginAtEpochMillis,
            synced = 0
        WHERE loginLogId = :loginLogId
        """
    )
    suspend fun closeLoginLog(loginLogId: Long, logoutAtEpochMillis: Long)

    @Query(
        """
        UPDATE login_logs
        SET logoutAtEpochMillis = :logoutAtEpochMillis,
            durationMillis = :logoutAtEpochMillis - loginAtEpochMillis,
            synced = 0
        WHERE phoneId = :phoneId AND logoutAtEpochMillis IS NULL
        """
    )
    suspend fun closeOpenLoginLogsForPhone(phoneId: String, logoutAtEpochMillis: Long)

    /**
     * With no ORDER BY, which open row comes back is unspecified when a phone has several.
     */
    @Query("SELECT * FROM login_logs WHERE logoutAtEpochMillis IS NULL AND phoneId = :phoneId LIMIT 1")
    suspend fun getOpenLogin(phoneId: String): LoginLogEntity?

    @Query("SELECT * FROM login_logs WHERE loginLogId IN (:ids)")
    suspend fun getLogsByIds(ids: List<Long>): List<LoginLogEntity>
}
