/*
 * Defines the Room table of patrol schedules, one row per schedule, optionally linked to a guard
 * row and to a server-side identifier.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a guard clears guardId on its schedules instead of removing them; the unique index on
 * serverScheduleId still admits many rows where it is null, since SQLite treats nulls as distinct.
 */
@Entity(
    tableName = "patrol_schedules",
    foreignKeys = [
        ForeignKey(
            entity = GuardEntity::class,
            parentColumns = ["guardId"],
            childColumns = ["guardId"],
            onDelete = ForeignKey.SET_NULL,
        ),
    ],
    indices = [Index("serverScheduleId", unique = true), Index("guardId")],
)
data class PatrolScheduleEntity(
    val serverScheduleId: String? = null,
    @PrimaryKey(autoGenerate = true) val scheduleId: Long = 0,
    val name: String,
    val guardId: Long? = null,
    val startMinuteOfDay: Int,
    val endMinuteOfDay: Int,
    val randomPatrolEnabled: Boolean = false,
    val randomPatrolDurationMinutes: Int = 60,
    val daysOfWeekMask: Int,
    val gracePeriodMinutes: Int = 10,
    val checkpointOrderRequired: Boolean = false,
    val minimumCheckpointCount: Int = 1,
    val isActive: Boolean = true,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
