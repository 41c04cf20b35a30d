/*
 * Room DAO over floor_map_points that saves or removes one checkpoint's point and observes every
 * map's points as a single Flow.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FloorMapPointDao {
    /**
     * Because of the unique (floorMapId, checkpointId) index, saving an existing pair replaces
     * that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPoint(point: FloorMapPointEntity): Long

    @Query("SELECT * FROM floor_map_points")
    fun observeAllPoints(): Flow<List<FloorMapPointEntity>>

    @Query("DELETE FROM floor_map_points WHERE floorMapId = :floorMapId AND checkpointId = :checkpointId")
    suspend fun deletePoint(floorMapId: Long, checkpointId: Long)
}
