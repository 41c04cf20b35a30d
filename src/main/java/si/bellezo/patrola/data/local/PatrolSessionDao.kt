/*
 * Declares Room access to patrol_sessions: Flow queries that re-emit when the table changes, plus
 * suspend lookups, insert, update and delete keyed by sessionId.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PatrolSessionDao {
    @Query("SELECT * FROM patrol_sessions ORDER BY startedAtEpochMillis DESC")
    fun observeAllSessions(): Flow<List<PatrolSessionEntity>>

    /**
     * If several rows are ACTIVE, only the most recently started one is emitted; null when none
     * exist.
     */
    @Query("SELECT * FROM patrol_sessions WHERE status = 'ACTIVE' ORDER BY startedAtEpochMillis DESC LIMIT 1")
    fun observeActiveSession(): Flow<PatrolSessionEntity?>

    /**
     * Picks the newest session whatever its status.
     */
    @Query("SELECT * FROM patrol_sessions ORDER BY startedAtEpochMillis DESC LIMIT 1")
    fun observeLatestSession(): Flow<PatrolSessionEntity?>

    @Query("SELECT * FROM patrol_sessions WHERE sessionId = :sessionId LIMIT 1")
    suspend fun getSessionById(sessionId: Long): PatrolSessionEntity?

    @Query("SELECT * FROM patrol_sessions WHERE sessionId IN (:ids)")
    suspend fun getSessionsByIds(ids: List<Long>): List<PatrolSessionEntity>

    // Returns every session that overlaps the given range, including ones still running.
    @Query(
        """
        SELECT * FROM patrol_sessions
        WHERE startedAtEpochMillis <= :endInclusiveEpochMillis
          AND ((finishedAtEpochMillis IS NOT NULL AND finishedAtEpochMillis >= :startInclusiveEpochMillis)
               OR finishedAtEpochMillis IS NULL)
        """,
    )
    /**
     * For a range 1000 to 2000, a session from 500 to 1500 or one started at 1800 and unfinished
     * matches, while one started at 2500 does not.
     */
    suspend fun getSessionsStartedBetween(
        startInclusiveEpochMillis: Long,
        endInclusiveEpochMillis: Long,
    ): List<PatrolSessionEntity>

    /**
     * REPLACE overwrites a row with the same sessionId; the returned value is the row id written.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: PatrolSessionEntity): Long

    @Update
    suspend fun updateSession(session: PatrolSessionEntity)

    /**
     * Returns the number of deleted rows, so 0 means no session had that id.
     */
    @Query("DELETE FROM patrol_sessions WHERE sessionId = :sessionId")
    suspend fun deleteSession(sessionId: Long): Int
}
