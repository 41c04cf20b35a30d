/*
 * Implements PatrolScheduleDao over a RoomDatabase. It reads and writes the patrol_schedules table
 * and the schedule_checkpoints link table, and joins that link table with checkpoints to build
 * detail rows. Writes run through performSuspending inside a write transaction. One-shot reads run
 * through performSuspending read-only. The observe methods use createFlow, which re-runs the query
 * whenever one of the listed tables changes. Inserts and the full-row update hand their SQL and
 * parameter binding to three adapter objects built once in init; the other updates and deletes
 * prepare their SQL inline. Every reader prepares a statement, steps row by row, maps the columns
 * into an entity or detail object, and closes the statement in finally even if mapping throws.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * All methods work through the single __db passed in. A write committed through it invalidates the
 * tables that the createFlow readers watch, so those flows run their query again and emit a fresh
 * value.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class PatrolScheduleDao_Impl(
  __db: RoomDatabase,
) : PatrolScheduleDao {
  /**
   * Assigned once in init and used by every query and write in this class.
   */
  private val __db: RoomDatabase

  /**
   * Used only by the two checkpoint-detail readers, to turn the stored placementType text into an
   * NfcPlacementType. It is created by this class itself, which matches the empty list returned by
   * getRequiredConverters.
   */
  private val __patrolTypeConverters: PatrolTypeConverters = PatrolTypeConverters()

  /**
   * Carries an INSERT OR ABORT statement, so insertSchedule throws on a constraint conflict
   * instead of overwriting an existing row.
   */
  private val __insertAdapterOfPatrolScheduleEntity: EntityInsertAdapter<PatrolScheduleEntity>

  /**
   * Carries an INSERT OR REPLACE statement, so upsertScheduleCheckpoints replaces a conflicting
   * link row instead of failing.
   */
  private val __insertAdapterOfScheduleCheckpointEntity:
      EntityInsertAdapter<ScheduleCheckpointEntity>

  /**
   * Rewrites every column of the row whose scheduleId equals the entity's scheduleId.
   */
  private val __updateAdapterOfPatrolScheduleEntity:
      EntityDeleteOrUpdateAdapter<PatrolScheduleEntity>
  /**
   * Each adapter is created once here and reused by every call. It keeps its own SQL text and only
   * binds a new entity on each call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPatrolScheduleEntity = PatrolScheduleInsertAdapter()
    this.__insertAdapterOfScheduleCheckpointEntity = ScheduleCheckpointInsertAdapter()
    this.__updateAdapterOfPatrolScheduleEntity = PatrolScheduleUpdateAdapter()
  }

  /**
   * The arguments false, true request a writable connection inside a transaction. The method
   * returns the row id of the new row. The adapter passes scheduleId through nullif(?, 0), so an
   * entity with scheduleId 0 is stored with NULL there instead of a literal 0. A constraint
   * conflict aborts the statement, and the exception reaches the caller.
   */
  public override suspend fun insertSchedule(schedule: PatrolScheduleEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result = __insertAdapterOfPatrolScheduleEntity.insertAndReturnId(_connection, schedule)
    _result
  }

  /**
   * Inserts the rows in list order inside one write transaction. If any row throws, the
   * transaction is rolled back and none of the rows remain. An empty list writes nothing. A row
   * that conflicts with an existing one replaces it.
   */
  public override suspend fun upsertScheduleCheckpoints(checkpoints: List<ScheduleCheckpointEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScheduleCheckpointEntity.insert(_connection, checkpoints)
  }

  /**
   * Finds the row by entity.scheduleId and overwrites all its fields. If no row has that id,
   * nothing changes and no error is raised. The changed-row count from handle is not passed back
   * to the caller.
   */
  public override suspend fun updateSchedule(schedule: PatrolScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPatrolScheduleEntity.handle(_connection, schedule)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun replaceScheduleCheckpoints(scheduleId: Long,
      checkpoints: List<ScheduleCheckpointEntity>): Unit = performInTransactionSuspending(__db) {
    // The interface body runs while the transaction opened by performInTransactionSuspending is
    // still open. An exception thrown anywhere inside it therefore rolls back every change the
    // block made.
    super@PatrolScheduleDao_Impl.replaceScheduleCheckpoints(scheduleId, checkpoints)
  }

  /**
   * Returns every schedule, active or inactive, using a read-only connection without a
   * transaction. There is no ORDER BY, so the row order is whatever SQLite produces. An empty
   * table gives an empty list.
   */
  public override suspend fun getAllSchedules(): List<PatrolScheduleEntity> {
    val _sql: String = "SELECT * FROM patrol_schedules"
    // The arguments true, false request a read-only connection and no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * gives no fixed column order, so each column is located by name. If a column is
        // missing, getColumnIndexOrThrow throws before any row is read.
        val _columnIndexOfServerScheduleId: Int = getColumnIndexOrThrow(_stmt, "serverScheduleId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfStartMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "startMinuteOfDay")
        val _columnIndexOfEndMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "endMinuteOfDay")
        val _columnIndexOfRandomPatrolEnabled: Int = getColumnIndexOrThrow(_stmt,
            "randomPatrolEnabled")
        val _columnIndexOfRandomPatrolDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
            "randomPatrolDurationMinutes")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfGracePeriodMinutes: Int = getColumnIndexOrThrow(_stmt,
            "gracePeriodMinutes")
        val _columnIndexOfCheckpointOrderRequired: Int = getColumnIndexOrThrow(_stmt,
            "checkpointOrderRequired")
        val _columnIndexOfMinimumCheckpointCount: Int = getColumnIndexOrThrow(_stmt,
            "minimumCheckpointCount")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: MutableList<PatrolScheduleEntity> = mutableListOf()
        // step() returns false once the rows run out, so each pass through the loop maps exactly
        // one row.
        while (_stmt.step()) {
          val _item: PatrolScheduleEntity
          val _tmpServerScheduleId: String?
          if (_stmt.isNull(_columnIndexOfServerScheduleId)) {
            _tmpServerScheduleId = null
          } else {
            _tmpServerScheduleId = _stmt.getText(_columnIndexOfServerScheduleId)
          }
          val _tmpScheduleId: Long
          _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGuardId: Long?
          if (_stmt.isNull(_columnIndexOfGuardId)) {
            _tmpGuardId = null
          } else {
            _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          }
          val _tmpStartMinuteOfDay: Int
          // Stored integers come back as Long and are narrowed with toInt(), which keeps only the
          // low 32 bits of a value outside the Int range.
          _tmpStartMinuteOfDay = _stmt.getLong(_columnIndexOfStartMinuteOfDay).toInt()
          val _tmpEndMinuteOfDay: Int
          _tmpEndMinuteOfDay = _stmt.getLong(_columnIndexOfEndMinuteOfDay).toInt()
          val _tmpRandomPatrolEnabled: Boolean
          val _tmp: Int
          // Booleans are stored as integers. Any non-zero value maps to true; for example, 1 and 2
          // both read as true and only 0 reads as false.
          _tmp = _stmt.getLong(_columnIndexOfRandomPatrolEnabled).toInt()
          _tmpRandomPatrolEnabled = _tmp != 0
          val _tmpRandomPatrolDurationMinutes: Int
          _tmpRandomPatrolDurationMinutes =
              _stmt.getLong(_columnIndexOfRandomPatrolDurationMinutes).toInt()
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpGracePeriodMinutes: Int
          _tmpGracePeriodMinutes = _stmt.getLong(_columnIndexOfGracePeriodMinutes).toInt()
          val _tmpCheckpointOrderRequired: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCheckpointOrderRequired).toInt()
          _tmpCheckpointOrderRequired = _tmp_1 != 0
          val _tmpMinimumCheckpointCount: Int
          _tmpMinimumCheckpointCount = _stmt.getLong(_columnIndexOfMinimumCheckpointCount).toInt()
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpCreatedAtEpochMillis: Long
          // Epoch milliseconds stay Long, so these two columns are not narrowed.
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // Arguments are passed by position, so their order must follow PatrolScheduleEntity's
          // constructor exactly. The same mapping is repeated in each schedule reader, and a
          // column change must be made in every copy.
          _item = PatrolScheduleEntity(_tmpServerScheduleId,_tmpScheduleId,_tmpName,_tmpGuardId,_tmpStartMinuteOfDay,_tmpEndMinuteOfDay,_tmpRandomPatrolEnabled,_tmpRandomPatrolDurationMinutes,_tmpDaysOfWeekMask,_tmpGracePeriodMinutes,_tmpCheckpointOrderRequired,_tmpMinimumCheckpointCount,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // finally releases the prepared statement even when a column lookup or a mapping step
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs the query when collected and again after each change to
   * patrol_schedules, emitting the whole list each time. The argument false means the query is not
   * wrapped in a transaction. Only rows with isActive = 1 are included, earliest startMinuteOfDay
   * first. Rows that share a start minute have no defined order between them.
   */
  public override fun observeActiveSchedules(): Flow<List<PatrolScheduleEntity>> {
    val _sql: String = "SELECT * FROM patrol_schedules WHERE isActive = 1 ORDER BY startMinuteOfDay ASC"
    // Only patrol_schedules is watched, matching the single table the query reads.
    return createFlow(__db, false, arrayOf("patrol_schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfServerScheduleId: Int = getColumnIndexOrThrow(_stmt, "serverScheduleId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfStartMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "startMinuteOfDay")
        val _columnIndexOfEndMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "endMinuteOfDay")
        val _columnIndexOfRandomPatrolEnabled: Int = getColumnIndexOrThrow(_stmt,
            "randomPatrolEnabled")
        val _columnIndexOfRandomPatrolDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
            "randomPatrolDurationMinutes")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfGracePeriodMinutes: Int = getColumnIndexOrThrow(_stmt,
            "gracePeriodMinutes")
        val _columnIndexOfCheckpointOrderRequired: Int = getColumnIndexOrThrow(_stmt,
            "checkpointOrderRequired")
        val _columnIndexOfMinimumCheckpointCount: Int = getColumnIndexOrThrow(_stmt,
            "minimumCheckpointCount")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: MutableList<PatrolScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PatrolScheduleEntity
          val _tmpServerScheduleId: String?
          if (_stmt.isNull(_columnIndexOfServerScheduleId)) {
            _tmpServerScheduleId = null
          } else {
            _tmpServerScheduleId = _stmt.getText(_columnIndexOfServerScheduleId)
          }
          val _tmpScheduleId: Long
          _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGuardId: Long?
          if (_stmt.isNull(_columnIndexOfGuardId)) {
            _tmpGuardId = null
          } else {
            _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          }
          val _tmpStartMinuteOfDay: Int
          _tmpStartMinuteOfDay = _stmt.getLong(_columnIndexOfStartMinuteOfDay).toInt()
          val _tmpEndMinuteOfDay: Int
          _tmpEndMinuteOfDay = _stmt.getLong(_columnIndexOfEndMinuteOfDay).toInt()
          val _tmpRandomPatrolEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRandomPatrolEnabled).toInt()
          _tmpRandomPatrolEnabled = _tmp != 0
          val _tmpRandomPatrolDurationMinutes: Int
          _tmpRandomPatrolDurationMinutes =
              _stmt.getLong(_columnIndexOfRandomPatrolDurationMinutes).toInt()
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpGracePeriodMinutes: Int
          _tmpGracePeriodMinutes = _stmt.getLong(_columnIndexOfGracePeriodMinutes).toInt()
          val _tmpCheckpointOrderRequired: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCheckpointOrderRequired).toInt()
          _tmpCheckpointOrderRequired = _tmp_1 != 0
          val _tmpMinimumCheckpointCount: Int
          _tmpMinimumCheckpointCount = _stmt.getLong(_columnIndexOfMinimumCheckpointCount).toInt()
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // Same positional mapping as in getAllSchedules; keep every copy in step with the
          // entity's constructor.
          _item = PatrolScheduleEntity(_tmpServerScheduleId,_tmpScheduleId,_tmpName,_tmpGuardId,_tmpStartMinuteOfDay,_tmpEndMinuteOfDay,_tmpRandomPatrolEnabled,_tmpRandomPatrolDurationMinutes,_tmpDaysOfWeekMask,_tmpGracePeriodMinutes,_tmpCheckpointOrderRequired,_tmpMinimumCheckpointCount,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the active schedule with the smallest startMinuteOfDay, or null when none is active, and
   * emits again whenever patrol_schedules changes. For example, active schedules starting at 480
   * and 1200 yield the one at 480. If two schedules share the smallest start, SQL does not specify
   * which one is chosen.
   */
  public override fun observePrimaryActiveSchedule(): Flow<PatrolScheduleEntity?> {
    val _sql: String = "SELECT * FROM patrol_schedules WHERE isActive = 1 ORDER BY startMinuteOfDay ASC LIMIT 1"
    return createFlow(__db, false, arrayOf("patrol_schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfServerScheduleId: Int = getColumnIndexOrThrow(_stmt, "serverScheduleId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfStartMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "startMinuteOfDay")
        val _columnIndexOfEndMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "endMinuteOfDay")
        val _columnIndexOfRandomPatrolEnabled: Int = getColumnIndexOrThrow(_stmt,
            "randomPatrolEnabled")
        val _columnIndexOfRandomPatrolDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
            "randomPatrolDurationMinutes")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfGracePeriodMinutes: Int = getColumnIndexOrThrow(_stmt,
            "gracePeriodMinutes")
        val _columnIndexOfCheckpointOrderRequired: Int = getColumnIndexOrThrow(_stmt,
            "checkpointOrderRequired")
        val _columnIndexOfMinimumCheckpointCount: Int = getColumnIndexOrThrow(_stmt,
            "minimumCheckpointCount")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: PatrolScheduleEntity?
        if (_stmt.step()) {
          val _tmpServerScheduleId: String?
          if (_stmt.isNull(_columnIndexOfServerScheduleId)) {
            _tmpServerScheduleId = null
          } else {
            _tmpServerScheduleId = _stmt.getText(_columnIndexOfServerScheduleId)
          }
          val _tmpScheduleId: Long
          _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGuardId: Long?
          if (_stmt.isNull(_columnIndexOfGuardId)) {
            _tmpGuardId = null
          } else {
            _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          }
          val _tmpStartMinuteOfDay: Int
          _tmpStartMinuteOfDay = _stmt.getLong(_columnIndexOfStartMinuteOfDay).toInt()
          val _tmpEndMinuteOfDay: Int
          _tmpEndMinuteOfDay = _stmt.getLong(_columnIndexOfEndMinuteOfDay).toInt()
          val _tmpRandomPatrolEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRandomPatrolEnabled).toInt()
          _tmpRandomPatrolEnabled = _tmp != 0
          val _tmpRandomPatrolDurationMinutes: Int
          _tmpRandomPatrolDurationMinutes =
              _stmt.getLong(_columnIndexOfRandomPatrolDurationMinutes).toInt()
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpGracePeriodMinutes: Int
          _tmpGracePeriodMinutes = _stmt.getLong(_columnIndexOfGracePeriodMinutes).toInt()
          val _tmpCheckpointOrderRequired: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCheckpointOrderRequired).toInt()
          _tmpCheckpointOrderRequired = _tmp_1 != 0
          val _tmpMinimumCheckpointCount: Int
          _tmpMinimumCheckpointCount = _stmt.getLong(_columnIndexOfMinimumCheckpointCount).toInt()
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = PatrolScheduleEntity(_tmpServerScheduleId,_tmpScheduleId,_tmpName,_tmpGuardId,_tmpStartMinuteOfDay,_tmpEndMinuteOfDay,_tmpRandomPatrolEnabled,_tmpRandomPatrolDurationMinutes,_tmpDaysOfWeekMask,_tmpGracePeriodMinutes,_tmpCheckpointOrderRequired,_tmpMinimumCheckpointCount,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          // With no active schedule the flow emits null; it does not complete.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of observeActiveSchedules, using the same SQL and ordering. The result
   * reflects the table only at the moment of the read.
   */
  public override suspend fun getActiveSchedules(): List<PatrolScheduleEntity> {
    val _sql: String = "SELECT * FROM patrol_schedules WHERE isActive = 1 ORDER BY startMinuteOfDay ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfServerScheduleId: Int = getColumnIndexOrThrow(_stmt, "serverScheduleId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfStartMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "startMinuteOfDay")
        val _columnIndexOfEndMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "endMinuteOfDay")
        val _columnIndexOfRandomPatrolEnabled: Int = getColumnIndexOrThrow(_stmt,
            "randomPatrolEnabled")
        val _columnIndexOfRandomPatrolDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
            "randomPatrolDurationMinutes")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfGracePeriodMinutes: Int = getColumnIndexOrThrow(_stmt,
            "gracePeriodMinutes")
        val _columnIndexOfCheckpointOrderRequired: Int = getColumnIndexOrThrow(_stmt,
            "checkpointOrderRequired")
        val _columnIndexOfMinimumCheckpointCount: Int = getColumnIndexOrThrow(_stmt,
            "minimumCheckpointCount")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: MutableList<PatrolScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PatrolScheduleEntity
          val _tmpServerScheduleId: String?
          if (_stmt.isNull(_columnIndexOfServerScheduleId)) {
            _tmpServerScheduleId = null
          } else {
            _tmpServerScheduleId = _stmt.getText(_columnIndexOfServerScheduleId)
          }
          val _tmpScheduleId: Long
          _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGuardId: Long?
          if (_stmt.isNull(_columnIndexOfGuardId)) {
            _tmpGuardId = null
          } else {
            _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          }
          val _tmpStartMinuteOfDay: Int
          _tmpStartMinuteOfDay = _stmt.getLong(_columnIndexOfStartMinuteOfDay).toInt()
          val _tmpEndMinuteOfDay: Int
          _tmpEndMinuteOfDay = _stmt.getLong(_columnIndexOfEndMinuteOfDay).toInt()
          val _tmpRandomPatrolEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRandomPatrolEnabled).toInt()
          _tmpRandomPatrolEnabled = _tmp != 0
          val _tmpRandomPatrolDurationMinutes: Int
          _tmpRandomPatrolDurationMinutes =
              _stmt.getLong(_columnIndexOfRandomPatrolDurationMinutes).toInt()
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpGracePeriodMinutes: Int
          _tmpGracePeriodMinutes = _stmt.getLong(_columnIndexOfGracePeriodMinutes).toInt()
          val _tmpCheckpointOrderRequired: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCheckpointOrderRequired).toInt()
          _tmpCheckpointOrderRequired = _tmp_1 != 0
          val _tmpMinimumCheckpointCount: Int
          _tmpMinimumCheckpointCount = _stmt.getLong(_columnIndexOfMinimumCheckpointCount).toInt()
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // Same positional mapping as in the other schedule readers.
          _item = PatrolScheduleEntity(_tmpServerScheduleId,_tmpScheduleId,_tmpName,_tmpGuardId,_tmpStartMinuteOfDay,_tmpEndMinuteOfDay,_tmpRandomPatrolEnabled,_tmpRandomPatrolDurationMinutes,_tmpDaysOfWeekMask,_tmpGracePeriodMinutes,_tmpCheckpointOrderRequired,_tmpMinimumCheckpointCount,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one schedule by its local id. Returns null when no row matches, for example for an id
   * that was deleted or never inserted.
   */
  public override suspend fun getScheduleById(scheduleId: Long): PatrolScheduleEntity? {
    val _sql: String = "SELECT * FROM patrol_schedules WHERE scheduleId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Statement parameters are numbered from 1, so the single ? takes index 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, scheduleId)
        val _columnIndexOfServerScheduleId: Int = getColumnIndexOrThrow(_stmt, "serverScheduleId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfStartMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "startMinuteOfDay")
        val _columnIndexOfEndMinuteOfDay: Int = getColumnIndexOrThrow(_stmt, "endMinuteOfDay")
        val _columnIndexOfRandomPatrolEnabled: Int = getColumnIndexOrThrow(_stmt,
            "randomPatrolEnabled")
        val _columnIndexOfRandomPatrolDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
            "randomPatrolDurationMinutes")
        val _columnIndexOfDaysOfWeekMask: Int = getColumnIndexOrThrow(_stmt, "daysOfWeekMask")
        val _columnIndexOfGracePeriodMinutes: Int = getColumnIndexOrThrow(_stmt,
            "gracePeriodMinutes")
        val _columnIndexOfCheckpointOrderRequired: Int = getColumnIndexOrThrow(_stmt,
            "checkpointOrderRequired")
        val _columnIndexOfMinimumCheckpointCount: Int = getColumnIndexOrThrow(_stmt,
            "minimumCheckpointCount")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: PatrolScheduleEntity?
        if (_stmt.step()) {
          val _tmpServerScheduleId: String?
          if (_stmt.isNull(_columnIndexOfServerScheduleId)) {
            _tmpServerScheduleId = null
          } else {
            _tmpServerScheduleId = _stmt.getText(_columnIndexOfServerScheduleId)
          }
          val _tmpScheduleId: Long
          _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGuardId: Long?
          if (_stmt.isNull(_columnIndexOfGuardId)) {
            _tmpGuardId = null
          } else {
            _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          }
          val _tmpStartMinuteOfDay: Int
          _tmpStartMinuteOfDay = _stmt.getLong(_columnIndexOfStartMinuteOfDay).toInt()
          val _tmpEndMinuteOfDay: Int
          _tmpEndMinuteOfDay = _stmt.getLong(_columnIndexOfEndMinuteOfDay).toInt()
          val _tmpRandomPatrolEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRandomPatrolEnabled).toInt()
          _tmpRandomPatrolEnabled = _tmp != 0
          val _tmpRandomPatrolDurationMinutes: Int
          _tmpRandomPatrolDurationMinutes =
              _stmt.getLong(_columnIndexOfRandomPatrolDurationMinutes).toInt()
          val _tmpDaysOfWeekMask: Int
          _tmpDaysOfWeekMask = _stmt.getLong(_columnIndexOfDaysOfWeekMask).toInt()
          val _tmpGracePeriodMinutes: Int
          _tmpGracePeriodMinutes = _stmt.getLong(_columnIndexOfGracePeriodMinutes).toInt()
          val _tmpCheckpointOrderRequired: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCheckpointOrderRequired).toInt()
          _tmpCheckpointOrderRequired = _tmp_1 != 0
          val _tmpMinimumCheckpointCount: Int
          _tmpMinimumCheckpointCount = _stmt.getLong(_columnIndexOfMinimumCheckpointCount).toInt()
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = PatrolScheduleEntity(_tmpServerScheduleId,_tmpScheduleId,_tmpName,_tmpGuardId,_tmpStartMinuteOfDay,_tmpEndMinuteOfDay,_tmpRandomPatrolEnabled,_tmpRandomPatrolDurationMinutes,_tmpDaysOfWeekMask,_tmpGracePeriodMinutes,_tmpCheckpointOrderRequired,_tmpMinimumCheckpointCount,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all schedules, active and inactive, using a read-only connection.
   */
  public override suspend fun getScheduleCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM patrol_schedules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the fallback to 0 applies only if step()
        // reports no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column; the Long count is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the checkpoints linked to one schedule, in requiredOrder, joined with their checkpoint
   * rows. It emits again when either table changes. Inactive checkpoints are dropped but broken
   * ones are kept, so broken can be true in these rows. A link whose checkpointId has no
   * checkpoint row is dropped by the INNER JOIN.
   */
  public override fun observeCheckpointDetailsForSchedule(scheduleId: Long):
      Flow<List<ScheduleCheckpointDetails>> {
    // trimMargin removes each line's leading whitespace up to the '|' marker, along with the blank
    // first and last lines.
    val _sql: String = """
        |
        |        SELECT c.checkpointId, c.name, c.locationLabel, c.placementType, c.floorNumber, c.description, sc.requiredOrder, c.gpsLatitude, c.gpsLongitude, c.gpsAccuracyMeters, c.mandatory, c.broken
        |        FROM schedule_checkpoints sc
        |        INNER JOIN checkpoints c ON c.checkpointId = sc.checkpointId
        |        WHERE sc.scheduleId = ? AND c.isActive = 1
        |        ORDER BY sc.requiredOrder ASC
        |        
        """.trimMargin()
    // Both joined tables are watched. A change that touches only patrol_schedules does not re-run
    // this query.
    return createFlow(__db, false, arrayOf("schedule_checkpoints", "checkpoints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, scheduleId)
        // These indices come from the order of the SELECT list, not from a lookup by name.
        // Reordering or adding columns in the SQL means renumbering them.
        val _columnIndexOfCheckpointId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfLocationLabel: Int = 2
        val _columnIndexOfPlacementType: Int = 3
        val _columnIndexOfFloorNumber: Int = 4
        val _columnIndexOfDescription: Int = 5
        val _columnIndexOfRequiredOrder: Int = 6
        val _columnIndexOfGpsLatitude: Int = 7
        val _columnIndexOfGpsLongitude: Int = 8
        val _columnIndexOfGpsAccuracyMeters: Int = 9
        val _columnIndexOfMandatory: Int = 10
        val _columnIndexOfBroken: Int = 11
        val _result: MutableList<ScheduleCheckpointDetails> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScheduleCheckpointDetails
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPlacementType)
          val _tmpPlacementType: NfcPlacementType
          // placementType is stored as text. The shared converter decides how each string,
          // including an unexpected one, becomes an NfcPlacementType.
          _tmpPlacementType = __patrolTypeConverters.toNfcPlacementType(_tmp)
          val _tmpFloorNumber: String?
          if (_stmt.isNull(_columnIndexOfFloorNumber)) {
            _tmpFloorNumber = null
          } else {
            _tmpFloorNumber = _stmt.getText(_columnIndexOfFloorNumber)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpRequiredOrder: Int
          _tmpRequiredOrder = _stmt.getLong(_columnIndexOfRequiredOrder).toInt()
          val _tmpGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfGpsLatitude)) {
            _tmpGpsLatitude = null
          } else {
            _tmpGpsLatitude = _stmt.getDouble(_columnIndexOfGpsLatitude)
          }
          val _tmpGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfGpsLongitude)) {
            _tmpGpsLongitude = null
          } else {
            _tmpGpsLongitude = _stmt.getDouble(_columnIndexOfGpsLongitude)
          }
          val _tmpGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfGpsAccuracyMeters)) {
            _tmpGpsAccuracyMeters = null
          } else {
            // The accuracy value is read as a double and narrowed to Float, which can lose
            // precision.
            _tmpGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfGpsAccuracyMeters).toFloat()
          }
          val _tmpMandatory: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMandatory).toInt()
          _tmpMandatory = _tmp_1 != 0
          val _tmpBroken: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfBroken).toInt()
          _tmpBroken = _tmp_2 != 0
          // Arguments are passed by position and must follow ScheduleCheckpointDetails'
          // constructor order.
          _item = ScheduleCheckpointDetails(_tmpCheckpointId,_tmpName,_tmpLocationLabel,_tmpPlacementType,_tmpFloorNumber,_tmpDescription,_tmpRequiredOrder,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpMandatory,_tmpBroken)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read like observeCheckpointDetailsForSchedule, except it also requires c.broken = 0.
   * For example, a schedule linked to checkpoint A (active), B (active but broken) and C
   * (inactive) yields only A here, while the observed flow yields A and B.
   */
  public override suspend fun getCheckpointDetailsForSchedule(scheduleId: Long):
      List<ScheduleCheckpointDetails> {
    val _sql: String = """
        |
        |        SELECT c.checkpointId, c.name, c.locationLabel, c.placementType, c.floorNumber, c.description, sc.requiredOrder, c.gpsLatitude, c.gpsLongitude, c.gpsAccuracyMeters, c.mandatory, c.broken
        |        FROM schedule_checkpoints sc
        |        INNER JOIN checkpoints c ON c.checkpointId = sc.checkpointId
        |        WHERE sc.scheduleId = ? AND c.isActive = 1 AND c.broken = 0
        |        ORDER BY sc.requiredOrder ASC
        |        
        """.trimMargin()
    // Read-only with no transaction. A schedule with no qualifying links gives an empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, scheduleId)
        val _columnIndexOfCheckpointId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfLocationLabel: Int = 2
        val _columnIndexOfPlacementType: Int = 3
        val _columnIndexOfFloorNumber: Int = 4
        val _columnIndexOfDescription: Int = 5
        val _columnIndexOfRequiredOrder: Int = 6
        val _columnIndexOfGpsLatitude: Int = 7
        val _columnIndexOfGpsLongitude: Int = 8
        val _columnIndexOfGpsAccuracyMeters: Int = 9
        val _columnIndexOfMandatory: Int = 10
        val _columnIndexOfBroken: Int = 11
        val _result: MutableList<ScheduleCheckpointDetails> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScheduleCheckpointDetails
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPlacementType)
          val _tmpPlacementType: NfcPlacementType
          _tmpPlacementType = __patrolTypeConverters.toNfcPlacementType(_tmp)
          val _tmpFloorNumber: String?
          if (_stmt.isNull(_columnIndexOfFloorNumber)) {
            _tmpFloorNumber = null
          } else {
            _tmpFloorNumber = _stmt.getText(_columnIndexOfFloorNumber)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpRequiredOrder: Int
          _tmpRequiredOrder = _stmt.getLong(_columnIndexOfRequiredOrder).toInt()
          val _tmpGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfGpsLatitude)) {
            _tmpGpsLatitude = null
          } else {
            _tmpGpsLatitude = _stmt.getDouble(_columnIndexOfGpsLatitude)
          }
          val _tmpGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfGpsLongitude)) {
            _tmpGpsLongitude = null
          } else {
            _tmpGpsLongitude = _stmt.getDouble(_columnIndexOfGpsLongitude)
          }
          val _tmpGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfGpsAccuracyMeters)) {
            _tmpGpsAccuracyMeters = null
          } else {
            _tmpGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfGpsAccuracyMeters).toFloat()
          }
          val _tmpMandatory: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMandatory).toInt()
          _tmpMandatory = _tmp_1 != 0
          val _tmpBroken: Boolean
          val _tmp_2: Int
          // Always false in this method because the WHERE clause keeps only rows with broken = 0.
          _tmp_2 = _stmt.getLong(_columnIndexOfBroken).toInt()
          _tmpBroken = _tmp_2 != 0
          _item = ScheduleCheckpointDetails(_tmpCheckpointId,_tmpName,_tmpLocationLabel,_tmpPlacementType,_tmpFloorNumber,_tmpDescription,_tmpRequiredOrder,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpMandatory,_tmpBroken)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits link rows for all schedules at once, grouped by scheduleId ascending and ordered by
   * requiredOrder within each group. Inactive and broken checkpoints are dropped. patrol_schedules
   * is neither joined nor watched, so links of inactive schedules are included, and a change in
   * that table alone triggers no new emission.
   */
  public override fun observeReportCheckpointDetails(): Flow<List<ReportScheduleCheckpointDetails>>
      {
    val _sql: String = """
        |
        |        SELECT sc.scheduleId, c.checkpointId, c.name, c.locationLabel, c.description, sc.requiredOrder, c.mandatory
        |        FROM schedule_checkpoints sc
        |        INNER JOIN checkpoints c ON c.checkpointId = sc.checkpointId
        |        WHERE c.isActive = 1 AND c.broken = 0
        |        ORDER BY sc.scheduleId ASC, sc.requiredOrder ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("schedule_checkpoints", "checkpoints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These positions follow the SELECT list, which starts with sc.scheduleId, so they differ
        // from the indices used by the other checkpoint readers.
        val _columnIndexOfScheduleId: Int = 0
        val _columnIndexOfCheckpointId: Int = 1
        val _columnIndexOfName: Int = 2
        val _columnIndexOfLocationLabel: Int = 3
        val _columnIndexOfDescription: Int = 4
        val _columnIndexOfRequiredOrder: Int = 5
        val _columnIndexOfMandatory: Int = 6
        val _result: MutableList<ReportScheduleCheckpointDetails> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReportScheduleCheckpointDetails
          val _tmpScheduleId: Long
          _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpRequiredOrder: Int
          _tmpRequiredOrder = _stmt.getLong(_columnIndexOfRequiredOrder).toInt()
          val _tmpMandatory: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMandatory).toInt()
          _tmpMandatory = _tmp != 0
          _item =
              ReportScheduleCheckpointDetails(_tmpScheduleId,_tmpCheckpointId,_tmpName,_tmpLocationLabel,_tmpDescription,_tmpRequiredOrder,_tmpMandatory)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Switches off every active schedule in one statement and stamps each of them with the same
   * updatedAtEpochMillis. Rows that are already inactive keep their old timestamp. Matching zero
   * rows is not an error.
   */
  public override suspend fun deactivateActiveSchedules(updatedAtEpochMillis: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE patrol_schedules SET isActive = 0, updatedAtEpochMillis = ? WHERE isActive = 1"
    // use closes the statement after the single step() that executes the update.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, updatedAtEpochMillis)
      _stmt.step()
    }
  }

  /**
   * Switches off only active rows that match all four literal values at once. A schedule whose
   * name, times or day mask have been edited no longer matches and stays active. Only the name
   * 'Night Patrol' matches, so a row still named 'Default Night Patrol' is caught only after
   * renameLegacyDefaultSchedules has run.
   */
  public override suspend fun deactivateSeedDemoSchedules(updatedAtEpochMillis: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE patrol_schedules
        |        SET isActive = 0,
        |            updatedAtEpochMillis = ?
        |        WHERE isActive = 1
        |          AND name = 'Night Patrol'
        |          AND startMinuteOfDay = 1320
        |          AND endMinuteOfDay = 360
        |          AND daysOfWeekMask = 127
        |        
        """.trimMargin()
    // One step() executes the update; use then closes the statement.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, updatedAtEpochMillis)
      _stmt.step()
    }
  }

  /**
   * Drops the 'Default ' prefix from two exact names; for example, 'Default Patrol Route' becomes
   * 'Patrol Route'. Any other name, including one that only contains those words, is left alone.
   * The WHERE clause means the ELSE branch never applies to an updated row. A second run matches
   * nothing and changes nothing. updatedAtEpochMillis is not touched.
   */
  public override suspend fun renameLegacyDefaultSchedules(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE patrol_schedules
        |        SET name = CASE name
        |            WHEN 'Default Night Patrol' THEN 'Night Patrol'
        |            WHEN 'Default Patrol Route' THEN 'Patrol Route'
        |            ELSE name
        |        END
        |        WHERE name IN ('Default Night Patrol', 'Default Patrol Route')
        |        
        """.trimMargin()
    // There are no parameters to bind; one step() executes the update.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes every link row of one schedule; the schedule and checkpoint rows themselves remain. An
   * id with no links deletes nothing.
   */
  public override suspend fun deleteScheduleCheckpoints(scheduleId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM schedule_checkpoints WHERE scheduleId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, scheduleId)
      _stmt.step()
    }
  }

  /**
   * Removes one checkpoint from every schedule that links it and leaves the checkpoint row in
   * place. The remaining links keep their requiredOrder, so a gap can appear: orders 1, 2, 3
   * become 1, 3 when the second is removed.
   */
  public override suspend fun deleteCheckpointFromSchedules(checkpointId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM schedule_checkpoints WHERE checkpointId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, checkpointId)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list: no converter has to be supplied from outside, since
     * __patrolTypeConverters is created by this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
