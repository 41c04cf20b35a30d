/*
 * Describes one gps_track_points row: a position fix linked to a patrol session, with accuracy,
 * speed and provider left null when unknown.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * The foreign key cascades, so deleting a patrol session also deletes all of its track points.
 */
@Entity(
    tableName = "gps_track_points",
    foreignKeys = [
        ForeignKey(
            entity = PatrolSessionEntity::class,
            parentColumns = ["patrolSessionId"],
            childColumns = ["patrolSessionId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
data class GpsTrackPointEntity(
    @PrimaryKey(autoGenerate = true)
    val gpsTrackPointId: Long = 0,
    val patrolSessionId: Long,
    val recordedAtEpochMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float? = null,
    val speedMetersPerSecond: Float? = null,
    val provider: String? = null,
)
