/*
 * Room DAO for patrol schedules and their ordered checkpoint lists, which live in
 * patrol_schedule_checkpoints and are joined to checkpoints when read. Reads come either as Flows
 * that re-emit on table changes or as one-shot suspend calls. Most schedule lists sort defaults
 * first and then by name, so the default schedule leads. Writes cover inserting, updating,
 * replacing a schedule's checkpoints in one transaction, deactivating schedules, and maintenance
 * of seed demo rows.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PatrolScheduleDao {
    @Query("SELECT * FROM patrol_schedules WHERE isActive = 1 ORDER BY isDefault DESC, name ASC")
    fun observeActiveSchedules(): Flow<List<PatrolScheduleEntity>>

    /**
     * This uses the same filter and order as observeActiveSchedules, so the primary schedule is
     * the first of that list; it emits null when no schedule is active.
     */
    @Query("SELECT * FROM patrol_schedules WHERE isActive = 1 ORDER BY isDefault DESC, name ASC LIMIT 1")
    fun observePrimaryActiveSchedule(): Flow<PatrolScheduleEntity?>

    @Query("SELECT * FROM patrol_schedules WHERE isActive = 1 ORDER BY isDefault DESC, name ASC")
    suspend fun getActiveSchedules(): List<PatrolScheduleEntity>

    /**
     * Inactive schedules are included: defaults come first, then active before inactive, then by
     * name.
     */
    @Query("SELECT * FROM patrol_schedules ORDER BY isDefault DESC, isActive DESC, name ASC")
    suspend fun getAllSchedules(): List<PatrolScheduleEntity>

    /**
     * This returns null when no schedule has the id.
     */
    @Query("SELECT * FROM patrol_schedules WHERE scheduleId = :scheduleId LIMIT 1")
    suspend fun getScheduleById(scheduleId: Long): PatrolScheduleEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertSchedule(schedule: PatrolScheduleEntity): Long

    @Update
    suspend fun updateSchedule(schedule: PatrolScheduleEntity)

    @Query("DELETE FROM patrol_schedule_checkpoints WHERE scheduleId = :scheduleId")
    suspend fun deleteScheduleCheckpoints(scheduleId: Long)

    /**
     * The delete and the insert commit together, so a failed insert also undoes the delete; an
     * empty list leaves the schedule with no checkpoints.
     */
    @Transaction
    suspend fun replaceScheduleCheckpoints(
        scheduleId: Long,
        checkpoints: List<ScheduleCheckpointEntity>
    ) {
        deleteScheduleCheckpoints(scheduleId)
        upsertScheduleCheckpoints(checkpoints)
    }

    /**
     * Rows that clash on a key overwrite the stored row rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertScheduleCheckpoints(checkpoints: List<ScheduleCheckpointEntity>)

    /**
     * This unlinks the checkpoint from every schedule and leaves the checkpoint row itself in
     * place.
     */
    @Query("DELETE FROM patrol_schedule_checkpoints WHERE checkpointId = :checkpointId")
    suspend fun deleteCheckpointFromSchedules(checkpointId: Long)

    /**
     * Only rows that are currently active get the new timestamp.
     */
    @Query("UPDATE patrol_schedules SET isActive = 0, updatedAtEpochMillis = :updatedAtEpochMillis WHERE isActive = 1")
    suspend fun deactivateActiveSchedules(updatedAtEpochMillis: Long)

    /**
     * The inner join drops links whose checkpoint row no longer exists.
     */
    @Query(
        """SELECT checkpoint.*, schedule_checkpoint.orderIndex
        FROM patrol_schedule_checkpoints AS schedule_checkpoint
        INNER JOIN checkpoints AS checkpoint ON checkpoint.checkpointId = schedule_checkpoint.checkpointId
        WHERE schedule_checkpoint.scheduleId = :scheduleId
        ORDER BY schedule_checkpoint.orderIndex ASC"""
    )
    fun observeCheckpointDetailsForSchedule(scheduleId: Long): Flow<List<ScheduleCheckpointDetails>>

    @Query(
        """SELECT checkpoint.*, schedule_checkpoint.orderIndex
        FROM patrol_schedule_checkpoints AS schedule_checkpoint
        INNER JOIN checkpoints AS checkpoint ON checkpoint.checkpointId = schedule_checkpoint.checkpointId
        WHERE schedule_checkpoint.scheduleId = :scheduleId
        ORDER BY schedule_checkpoint.orderIndex ASC"""
    )
    suspend fun getCheckpointDetailsForSchedule(scheduleId: Long): List<ScheduleCheckpointDetails>

    /**
     * This covers all schedules, with the rows grouped per schedule and listed in route order;
     * orderIndex is aliased so that it reads as its own column.
     */
    @Query(
        """SELECT schedule.*, schedule_checkpoint.orderIndex AS scheduleOrderIndex, checkpoint.*
        FROM patrol_schedule_checkpoints AS schedule_checkpoint
        INNER JOIN patrol_schedules AS schedule ON schedule.scheduleId = schedule_checkpoint.scheduleId
        INNER JOIN checkpoints AS checkpoint ON checkpoint.checkpointId = schedule_checkpoint.checkpointId
        ORDER BY schedule.isActive DESC, schedule.isDefault DESC, schedule.name ASC, schedule_checkpoint.orderIndex ASC"""
    )
    fun observeReportCheckpointDetails(): Flow<List<ReportScheduleCheckpointDetails>>

    @Query("SELECT COUNT(*) FROM patrol_schedules")
    suspend fun getScheduleCount(): Int

    /**
     * Matching on the old description makes a rerun change nothing, because the renamed rows no
     * longer carry it.
     */
    @Query("UPDATE patrol_schedules SET name = 'Seed Academy Patrol', description = 'Seed demo route for Academy Patrol' WHERE isSeedDemo = 1 AND description = 'Default patrol route for demo checkpoints.'")
    suspend fun renameLegacyDefaultSchedules()

    /**
     * Among seed demo rows, only the one named 'Seed Academy Patrol' stays active and the others
     * are set inactive; non-seed schedules are untouched.
     */
    @Query("UPDATE patrol_schedules SET isActive = CASE WHEN name = 'Seed Academy Patrol' THEN 1 ELSE 0 END, updatedAtEpochMillis = :updatedAtEpochMillis WHERE isSeedDemo = 1")
    suspend fun deactivateSeedDemoSchedules(updatedAtEpochMillis: Long)
}
