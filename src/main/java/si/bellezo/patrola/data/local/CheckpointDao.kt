/*
 * Room data access for checkpoints. Observe queries return Flows that emit again whenever the
 * tables they read change, while suspend queries give one-time results. Checkpoints are hidden by
 * setting isActive to 0 rather than deleted, so most reads filter on isActive. Each bulk
 * deactivation also resets syncStatus to NOT_QUEUED. A GPS correction moves the stored position
 * into the captured columns and marks the row QUEUED.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CheckpointDao {
    @Transaction
    @Query(
        """
        SELECT c.*, i.orderIndex
        FROM checkpoints AS c
        INNER JOIN route_plan_items AS i ON c.checkpointId = i.checkpointId
        ORDER BY i.orderIndex ASC, c.name COLLATE NOCASE ASC
        """
    )
    fun observeOrderedCheckpointDetails(): Flow<List<OrderedCheckpointDetails>>

    @Query("SELECT * FROM checkpoints WHERE isActive = 1 ORDER BY name COLLATE NOCASE ASC")
    fun observeActiveCheckpoints(): Flow<List<CheckpointEntity>>

    /**
     * Runs the same query as observeActiveCheckpoints but returns a single read instead of a
     * stream.
     */
    @Query("SELECT * FROM checkpoints WHERE isActive = 1 ORDER BY name COLLATE NOCASE ASC")
    suspend fun getActiveCheckpointsSnapshot(): List<CheckpointEntity>

    @Query("SELECT COUNT(*) FROM checkpoints WHERE isActive = 1")
    suspend fun getActiveCheckpointCount(): Int

    /**
     * Counts inactive rows too, unlike getActiveCheckpointCount.
     */
    @Query("SELECT COUNT(*) FROM checkpoints")
    suspend fun getCheckpointCount(): Int

    @Query("SELECT * FROM checkpoints WHERE checkpointId = :checkpointId LIMIT 1")
    suspend fun getCheckpointById(checkpointId: Long): CheckpointEntity?

    @Query("SELECT * FROM checkpoints WHERE tagUid = :normalizedTagUid LIMIT 1")
    suspend fun getCheckpointByTagUid(normalizedTagUid: String): CheckpointEntity?

    @Query("SELECT * FROM checkpoints WHERE tagUid = :normalizedTagUid AND isActive = 1 LIMIT 1")
    suspend fun getActiveCheckpointByTagUid(normalizedTagUid: String): CheckpointEntity?

    @Query("SELECT * FROM checkpoints WHERE tagUid = :normalizedTagUid LIMIT 1")
    suspend fun getAnyCheckpointByTagUid(normalizedTagUid: String): CheckpointEntity?

    @Insert
    suspend fun insertCheckpoint(checkpoint: CheckpointEntity): Long

    /**
     * Returns the new row ids in list order. A repeated tagUid breaks the unique index, so the
     * call throws.
     */
    @Insert
    suspend fun insertCheckpoints(checkpoints: List<CheckpointEntity>): List<Long>

    /**
     * Matches the row by checkpointId. An entity whose id has no row changes nothing.
     */
    @Update
    suspend fun updateCheckpoint(checkpoint: CheckpointEntity)

    @Query(
        """
        UPDATE checkpoints
        SET isActive = 0,
            syncStatus = 'NOT_QUEUED',
            updatedAtEpochMillis = :updatedAtEpochMillis
        WHERE isActive = 1
        """
    )
    /**
     * Only rows that are still active get the new timestamp.
     */
    suspend fun deactivateAllActiveCheckpoints(updatedAtEpochMillis: Long)

    @Query(
        """
        UPDATE checkpoints
        SET isActive = 0,
            syncStatus = 'NOT_QUEUED',
            updatedAtEpochMillis = :updatedAtEpochMillis
        WHERE isActive = 1 AND tagUid NOT IN (:normalizedTagUids)
        """
    )
    /**
     * Keeps active only the rows whose tagUid is in the list. SQLite treats NOT IN () as true, so
     * an empty list deactivates every active row.
     */
    suspend fun deactivateActiveCheckpointsNotIn(
        normalizedTagUids: List<String>,
        updatedAtEpochMillis: Long
    )

    /**
     * Matches rows by tagUid prefix or by exact name or label, whether or not they are active, so
     * inactive matches also get a new timestamp. SQLite LIKE ignores ASCII case by default.
     */
    @Query(
        """
        UPDATE checkpoints
        SET isActive = 0,
            syncStatus = 'NOT_QUEUED',
            updatedAtEpochMillis = :updatedAtEpochMillis
        WHERE tagUid LIKE 'DEMO-%'
           OR name IN ('Glavni vhod', 'Zadnji vhod', 'Dvigalo A')
           OR locationLabel IN ('Sprednje pročelje', 'Vzhodni rob parcele', 'Glavna avla')
        """
    )
    suspend fun deactivateSeedDemoCheckpoints(updatedAtEpochMillis: Long)

    @Query(
        """
        UPDATE checkpoints
        SET isActive = 0,
            syncStatus = 'NOT_QUEUED',
            updatedAtEpochMillis = :updatedAtEpochMillis
        WHERE tagUid LIKE 'ENT-SYNTH-%'
        """
    )
    /**
     * Matches any tagUid that starts with ENT-SYNTH-.
     */
    suspend fun archiveSyntheticEnterpriseCheckpoints(updatedAtEpochMillis: Long)

    /**
     * Sets syncStatus to the given text as is. An unknown id updates nothing.
     */
    @Query("UPDATE checkpoints SET syncStatus = :syncStatus, updatedAtEpochMillis = :updatedAtEpochMillis WHERE checkpointId = :checkpointId")
    suspend fun updateCheckpointSyncStatus(
        checkpointId: Long,
        syncStatus: String,
        updatedAtEpochMillis: Long
    )

    @Query(
        """
        UPDATE checkpoints
        SET capturedGpsLatitude = gpsLatitude,
            capturedGpsLongitude = gpsLongitude,
            capturedGpsAccuracyMeters = gpsAccuracyMeters,
            gpsLatitude = :gpsLatitude,
            gpsLongitude = :gpsLongitude,
            gpsAccuracyMeters = :gpsAccuracyMeters,
            positionCorrectedAtEpochMillis = :updatedAtEpochMillis,
            updatedAtEpochMillis = :updatedAtEpochMillis,
            syncStatus = 'QUEUED'
        WHERE checkpointId = :checkpointId
        """
    )
    /**
     * SQLite evaluates every SET expression against the old row, so the captured columns get the
     * position from before this call. Because each call overwrites them, two corrections leave the
     * first correction there, not the first position.
     */
    suspend fun updateCheckpointGps(
        checkpointId: Long,
        gpsLatitude: Double,
        gpsLongitude: Double,
        gpsAccuracyMeters: Float?,
        updatedAtEpochMillis: Long
    )
}
