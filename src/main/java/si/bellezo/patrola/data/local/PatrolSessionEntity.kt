/*
 * Defines the Room row for one patrol session in table patrol_sessions, with optional links to the
 * app user who started it, its schedule and its guard. Deleting any of those parent rows sets the
 * matching column to null instead of removing the session. Indexes cover each link column plus
 * status, start and end times and phoneId, so queries filtering on those columns avoid full table
 * scans.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Active or completed patrol run for one worker.
 */
@Entity(
    tableName = "patrol_sessions",
    foreignKeys = [
        ForeignKey(
            entity = AppUserEntity::class,
            parentColumns = ["appUserId"],
            childColumns = ["startedByUserId"],
            onDelete = ForeignKey.SET_NULL,
        ),
        ForeignKey(
            entity = PatrolScheduleEntity::class,
            parentColumns = ["scheduleId"],
            childColumns = ["scheduleId"],
            onDelete = ForeignKey.SET_NULL,
        ),
        ForeignKey(
            entity = GuardEntity::class,
            parentColumns = ["guardId"],
            childColumns = ["guardId"],
            onDelete = ForeignKey.SET_NULL,
        ),
    ],
    indices = [
        Index("startedByUserId"),
        Index("scheduleId"),
        Index("guardId"),
        Index("status"),
        Index("startedAtEpochMillis"),
        Index("endedAtEpochMillis"),
        Index("phoneId"),
    ],
)
/**
 * A patrolSessionId of 0 lets Room generate the key on insert. Only status, startedAtEpochMillis,
 * createdAtEpochMillis and updatedAtEpochMillis lack defaults, so every construction must supply
 * them. The three link ids are nullable so the SET_NULL deletes above can clear them.
 */
data class PatrolSessionEntity(
    @PrimaryKey(autoGenerate = true)
    val patrolSessionId: Long = 0L,
    val startedByUserId: Long? = null,
    val scheduleId: Long? = null,
    val guardId: Long? = null,
    val phoneId: String = "unknown-phone",
    val phoneName: String = "Patrola phone",
    val appMode: String = "Enterprise",
    val status: PatrolSessionStatus,
    val startedAtEpochMillis: Long,
    val endedAtEpochMillis: Long? = null,
    val startedWithinWindow: Boolean = true,
    val startedEarly: Boolean = false,
    val allRequiredCheckpointsScanned: Boolean = false,
    val noMovementDetected: Boolean = false,
    val validationNotes: String? = null,
    val totalDistanceMeters: Double = 0.0,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
