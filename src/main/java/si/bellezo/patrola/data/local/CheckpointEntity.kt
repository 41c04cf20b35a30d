/*
 * Room row for the checkpoints table, which this package's CheckpointDao reads and writes. The
 * captured GPS columns are filled only by its GPS correction query.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one row per tagUid.
 */
@Entity(
    tableName = "checkpoints",
    indices = [Index(value = ["tagUid"], unique = true)]
)
/**
 * A checkpointId of 0 makes Room assign a new id on insert.
 */
data class CheckpointEntity(
    val capturedGpsLatitude: Double? = null,
    val capturedGpsLongitude: Double? = null,
    val capturedGpsAccuracyMeters: Float? = null,
    val positionCorrectedAtEpochMillis: Long? = null,
    @PrimaryKey(autoGenerate = true) val checkpointId: Long = 0,
    val name: String,
    val tagUid: String,
    val locationLabel: String,
    val placementType: NfcPlacementType = NfcPlacementType.OUTDOOR,
    val floorNumber: String? = null,
    val description: String? = null,
    val assignedUserId: Long? = null,
    val gpsLatitude: Double? = null,
    val gpsLongitude: Double? = null,
    val gpsAccuracyMeters: Float? = null,
    val mandatory: Boolean = false,
    val broken: Boolean = false,
    val syncStatus: String = "NOT_QUEUED",
    val confirmedOnWeb: Boolean = false,
    val damageProposed: Boolean = false,
    val missingProposed: Boolean = false,
    val replacesTagUid: String? = null,
    val isActive: Boolean = true,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long
)
