/*
 * Room entity that places one checkpoint on a floor map image by X and Y fractions.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Zapis koordinat kontrolne točke na tlorisu («prsti» na sliki).
 * En zapis na kontrolno točko (`UNIQUE(floorMapId, checkpointId)`).
 */
@Entity(
    tableName = "floor_map_points",
    indices = [Index(value = ["floorMapId", "checkpointId"], unique = true)],
)
/**
 * An id of 0 is bound as NULL on insert, so SQLite assigns a new key instead of reusing 0.
 */
data class FloorMapPointEntity(
    @PrimaryKey(autoGenerate = true) val floorMapPointId: Long = 0L,
    val floorMapId: Long,
    val checkpointId: Long,
    val imageXFraction: Float,
    val imageYFraction: Float,
    val updatedAtEpochMillis: Long,
)
