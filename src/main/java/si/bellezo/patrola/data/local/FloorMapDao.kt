/*
 * Room data access for floor maps, with soft deletion through isActive.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FloorMapDao {
    /**
     * The Flow emits again whenever floor_maps changes.
     */
    @Query("SELECT * FROM floor_maps WHERE isActive = 1 ORDER BY floorNumber ASC")
    fun observeActiveFloorMaps(): Flow<List<FloorMapEntity>>

    @Query("SELECT * FROM floor_maps WHERE floorMapId = :floorMapId LIMIT 1")
    suspend fun getFloorMapById(floorMapId: Long): FloorMapEntity?

    @Insert
    suspend fun insertFloorMap(floorMap: FloorMapEntity): Long

    @Update
    suspend fun updateFloorMap(floorMap: FloorMapEntity)

    /**
     * Deactivates every active floor map in a single statement. Inactive rows keep their old
     * timestamp.
     */
    @Query("UPDATE floor_maps SET isActive = 0, updatedAtEpochMillis = :updatedAtEpochMillis WHERE isActive = 1")
    suspend fun deactivateActiveFloorMaps(updatedAtEpochMillis: Long)
}
