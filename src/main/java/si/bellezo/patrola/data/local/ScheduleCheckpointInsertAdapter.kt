/*
 * Binds a ScheduleCheckpointEntity's schedule id, checkpoint id and requiredOrder to an INSERT OR
 * REPLACE into schedule_checkpoints, so a row that conflicts with an existing one replaces it
 * instead of failing.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class ScheduleCheckpointInsertAdapter : EntityInsertAdapter<ScheduleCheckpointEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `schedule_checkpoints` (`scheduleId`,`checkpointId`,`requiredOrder`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ScheduleCheckpointEntity) {
    statement.bindLong(1, entity.scheduleId)
    statement.bindLong(2, entity.checkpointId)
    // requiredOrder is widened from Int to Long for binding.
    statement.bindLong(3, entity.requiredOrder.toLong())
  }
}
