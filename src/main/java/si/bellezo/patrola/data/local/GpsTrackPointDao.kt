/*
 * Room DAO that stores a patrol session's GPS track points and reads them in capture order, either
 * all of them or only the newest.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GpsTrackPointDao {
    /**
     * ABORT makes an insert that breaks a constraint fail rather than replace a row, and the call
     * returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertPoint(point: GpsTrackPointEntity): Long

    @Query(
        """
        SELECT * FROM gps_track_points
        WHERE patrolSessionId = :sessionId
        ORDER BY capturedAtEpochMillis ASC, trackPointId ASC
        """,
    )
    /**
     * Ties on capture time fall back to trackPointId, so the order stays stable.
     */
    fun observePointsForSession(sessionId: Long): Flow<List<GpsTrackPointEntity>>

    @Query(
        """
        SELECT * FROM gps_track_points
        WHERE patrolSessionId = :sessionId
        ORDER BY capturedAtEpochMillis DESC, trackPointId DESC
        LIMIT 1
        """,
    )
    /**
     * Emits null while the session has no points, and on a timestamp tie the highest trackPointId
     * is returned.
     */
    fun observeLatestPointForSession(sessionId: Long): Flow<GpsTrackPointEntity?>

    @Query(
        """
        SELECT * FROM gps_track_points
        WHERE patrolSessionId = :sessionId
        ORDER BY capturedAtEpochMillis DESC, trackPointId DESC
        LIMIT 1
        """,
    )
    suspend fun getLatestPointForSession(sessionId: Long): GpsTrackPointEntity?
}
