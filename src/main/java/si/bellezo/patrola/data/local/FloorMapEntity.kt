/*
 * Room entity for floor_maps rows: a map's name, floor label, content URI, saved view transform,
 * active flag and timestamps.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "floor_maps",
)
/**
 * View fields default to the identity view: zero rotation, scale 1 and no offset.
 */
data class FloorMapEntity(
    @PrimaryKey(autoGenerate = true) val floorMapId: Long = 0L,
    val name: String,
    val floorNumber: String,
    val contentUri: String,
    val mimeType: String? = null,
    val viewRotationDeg: Float = 0f,
    val viewScale: Float = 1f,
    val viewTranslateX: Float = 0f,
    val viewTranslateY: Float = 0f,
    val isActive: Boolean = true,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
