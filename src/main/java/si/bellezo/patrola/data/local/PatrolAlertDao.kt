/*
 * Room DAO that writes patrol alerts and streams the alerts of one session.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PatrolAlertDao {
    /**
     * REPLACE overwrites a row whose key already exists, and the call returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlert(alert: PatrolAlertEntity): Long

    /**
     * Room re-emits the whole list, oldest first, on each change.
     */
    @Query("SELECT * FROM patrol_alerts WHERE patrolSessionId = :sessionId ORDER BY createdAtEpochMillis")
    fun observeAlertsForSession(sessionId: Long): Flow<List<PatrolAlertEntity>>
}
