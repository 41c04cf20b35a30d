/*
 * Links a schedule to a checkpoint at a required position; each pair can appear only once.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity

@Entity(tableName = "schedule_checkpoints", primaryKeys = ["scheduleId", "checkpointId"])
data class ScheduleCheckpointEntity(
    val scheduleId: Long,
    val checkpointId: Long,
    val requiredOrder: Int,
)
