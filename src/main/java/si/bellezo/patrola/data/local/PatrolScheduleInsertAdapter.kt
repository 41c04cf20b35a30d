/*
 * Turns one PatrolScheduleEntity into one INSERT OR ABORT row in patrol_schedules. createQuery
 * supplies the SQL, and bind fills its 15 placeholders in column order. Optional fields bind NULL
 * when absent, booleans bind 1 or 0, and Int fields are widened to Long.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class PatrolScheduleInsertAdapter : EntityInsertAdapter<PatrolScheduleEntity>() {
  /**
   * nullif(?, 0) stores scheduleId 0 as NULL and any other id, such as 7, as given. OR ABORT makes
   * a constraint conflict throw and undo this statement.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `patrol_schedules` (`serverScheduleId`,`scheduleId`,`name`,`guardId`,`startMinuteOfDay`,`endMinuteOfDay`,`randomPatrolEnabled`,`randomPatrolDurationMinutes`,`daysOfWeekMask`,`gracePeriodMinutes`,`checkpointOrderRequired`,`minimumCheckpointCount`,`isActive`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PatrolScheduleEntity) {
    val _tmpServerScheduleId: String? = entity.serverScheduleId
    if (_tmpServerScheduleId == null) {
      statement.bindNull(1)
    } else {
      statement.bindText(1, _tmpServerScheduleId)
    }
    // Placeholder 2 feeds nullif, so binding 0 here leaves NULL in the row.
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
  }
}
