/*
 * Room entity that stores one row per NFC tag scan made during a patrol session. Each row links to
 * a session row and a checkpoint row and records the tag UID, the time, the position in the scan
 * sequence, whether it matched what was expected, and optional GPS and distance data.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * CASCADE on both keys means deleting a patrol session or a checkpoint also deletes its scans. The
 * two indices cover the child key columns, so lookups and cascades by session or checkpoint avoid
 * a full table scan.
 */
@Entity(
    tableName = "nfc_scans",
    foreignKeys = [
        ForeignKey(
            entity = PatrolSessionEntity::class,
            parentColumns = ["sessionId"],
            childColumns = ["patrolSessionId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = CheckpointEntity::class,
            parentColumns = ["checkpointId"],
            childColumns = ["checkpointId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("patrolSessionId"), Index("checkpointId")]
)
/**
 * An id of 0 lets Room assign the key on insert. Both match flags default to true, and the GPS
 * fields default to null when no fix is available.
 */
data class NfcScanEntity(
    @PrimaryKey(autoGenerate = true)
    val nfcScanId: Long = 0L,
    val patrolSessionId: Long,
    val checkpointId: Long,
    val scannedAtEpochMillis: Long,
    val tagUid: String,
    val scanOrder: Int,
    val matchedExpectedCheckpoint: Boolean = true,
    val matchedExpectedOrder: Boolean = true,
    val gpsLatitude: Double? = null,
    val gpsLongitude: Double? = null,
    val gpsAccuracyMeters: Float? = null,
    val distanceFromCheckpointMeters: Double? = null,
    val allowedRadiusMeters: Double? = null
)
