/*
 * Binds a PatrolScheduleEntity to a full-row UPDATE OR ABORT on patrol_schedules. Placeholders 1
 * to 15 set every column and placeholder 16 selects the row by scheduleId. Values are encoded as
 * in the insert adapter: NULL for absent optional fields, 1 or 0 for booleans, and Int widened to
 * Long.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class PatrolScheduleUpdateAdapter : EntityDeleteOrUpdateAdapter<PatrolScheduleEntity>() {
  /**
   * OR ABORT makes a constraint violation throw instead of being skipped. Every column is
   * rewritten, even those whose value has not changed.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `patrol_schedules` SET `serverScheduleId` = ?,`scheduleId` = ?,`name` = ?,`guardId` = ?,`startMinuteOfDay` = ?,`endMinuteOfDay` = ?,`randomPatrolEnabled` = ?,`randomPatrolDurationMinutes` = ?,`daysOfWeekMask` = ?,`gracePeriodMinutes` = ?,`checkpointOrderRequired` = ?,`minimumCheckpointCount` = ?,`isActive` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ? WHERE `scheduleId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: PatrolScheduleEntity) {
    val _tmpServerScheduleId: String? = entity.serverScheduleId
    if (_tmpServerScheduleId == null) {
      statement.bindNull(1)
    } else {
      statement.bindText(1, _tmpServerScheduleId)
    }
    statement.bindLong(2, entity.scheduleId)
    statement.bindText(3, entity.name)
    val _tmpGuardId: Long? = entity.guardId
    if (_tmpGuardId == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmpGuardId)
    }
    statement.bindLong(5, entity.startMinuteOfDay.toLong())
    statement.bindLong(6, entity.endMinuteOfDay.toLong())
    val _tmp: Int = if (entity.randomPatrolEnabled) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    statement.bindLong(8, entity.randomPatrolDurationMinutes.toLong())
    statement.bindLong(9, entity.daysOfWeekMask.toLong())
    statement.bindLong(10, entity.gracePeriodMinutes.toLong())
    val _tmp_1: Int = if (entity.checkpointOrderRequired) 1 else 0
    statement.bindLong(11, _tmp_1.toLong())
    statement.bindLong(12, entity.minimumCheckpointCount.toLong())
    val _tmp_2: Int = if (entity.isActive) 1 else 0
    statement.bindLong(13, _tmp_2.toLong())
    statement.bindLong(14, entity.createdAtEpochMillis)
    statement.bindLong(15, entity.updatedAtEpochMillis)
    // This binds the same scheduleId as placeholder 2, so the key is written back unchanged and a
    // row cannot move to a new id. With no matching row, zero rows change.
    statement.bindLong(16, entity.scheduleId)
  }
}
