/*
 * Stores and reads patrol session rows in the patrol_sessions SQLite table for the
 * PatrolSessionDao interface, working through one RoomDatabase. Writes go through two statement
 * adapters built at construction. Both bind methods fill the same eighteen columns in the same
 * order, and the update binds the key a second time for its WHERE clause. Reads prepare a
 * statement, look up every column index by name and rebuild each row as a PatrolSessionEntity,
 * mapping status through one shared PatrolTypeConverters instance and the flags through 1 and 0.
 * One-shot calls run inside performSuspending, while the observe methods return Flows from
 * createFlow that re-run their query whenever patrol_sessions changes.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The class takes the database as its only dependency. Every method borrows a connection from it,
 * and the Flow-returning methods also rely on it to learn when patrol_sessions is written. Nothing
 * here caches rows, so each call, and each re-run of a Flow, reads the table afresh.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class PatrolSessionDao_Impl(
  __db: RoomDatabase,
) : PatrolSessionDao {
  /**
   * Holds the database passed to the constructor. It is assigned in the init block because the
   * constructor parameter has the same name and is not itself a property.
   */
  private val __db: RoomDatabase

  /**
   * Prepares and binds the INSERT used by insertSession. It is created once and reused, so only
   * its bind step runs on each call.
   */
  private val __insertAdapterOfPatrolSessionEntity: EntityInsertAdapter<PatrolSessionEntity>

  /**
   * One converter instance is shared by both bind methods and all five readers, so a status is
   * written and read back through the same pair of functions. Any change to the text form it
   * produces has to stay in step with the 'ACTIVE' literal in observeActiveSession.
   */
  private val __patrolTypeConverters: PatrolTypeConverters = PatrolTypeConverters()

  /**
   * Prepares and binds the UPDATE used by updateSession, matched on patrolSessionId.
   */
  private val __updateAdapterOfPatrolSessionEntity: EntityDeleteOrUpdateAdapter<PatrolSessionEntity>
  /**
   * Property initializers and init blocks run in the order written, so the converter above already
   * exists when the adapters below are created. The adapters only call it later, when a statement
   * is bound.
   */
  init {
    // Qualifying with this separates the field from the constructor parameter of the same name.
    this.__db = __db
    // OR ABORT means that a clash with an existing patrolSessionId, or any other constraint
    // failure, stops the statement and raises an error instead of replacing or skipping the row.
    this.__insertAdapterOfPatrolSessionEntity = object : EntityInsertAdapter<PatrolSessionEntity>() {
      // An id of 0 is stored as NULL so SQLite assigns a new row id.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `patrol_sessions` (`patrolSessionId`,`startedByUserId`,`scheduleId`,`guardId`,`phoneId`,`phoneName`,`appMode`,`status`,`startedAtEpochMillis`,`endedAtEpochMillis`,`startedWithinWindow`,`startedEarly`,`allRequiredCheckpointsScanned`,`noMovementDetected`,`validationNotes`,`totalDistanceMeters`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions 1 to 18 follow the column list in the query text exactly. Adding,
      // removing or moving a column means changing the query and every bind index together, or
      // values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: PatrolSessionEntity) {
        // The id is bound as given. A caller who sets a nonzero id inserts under that exact key,
        // and a key already in use makes the INSERT abort.
        statement.bindLong(1, entity.patrolSessionId)
        // Each nullable reference is checked first and bound as SQL NULL when absent, because
        // bindLong takes only a non-null Long.
        val _tmpStartedByUserId: Long? = entity.startedByUserId
        if (_tmpStartedByUserId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpStartedByUserId)
        }
        val _tmpScheduleId: Long? = entity.scheduleId
        if (_tmpScheduleId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpScheduleId)
        }
        val _tmpGuardId: Long? = entity.guardId
        if (_tmpGuardId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpGuardId)
        }
        // The three strings are non-null in the entity and are bound without a check. An empty
        // string is stored as empty text, not as NULL.
        statement.bindText(5, entity.phoneId)
        statement.bindText(6, entity.phoneName)
        statement.bindText(7, entity.appMode)
        // The enum is stored as the text that fromPatrolSessionStatus returns. The readers rely on
        // toPatrolSessionStatus accepting that same text.
        val _tmp: String = __patrolTypeConverters.fromPatrolSessionStatus(entity.status)
        statement.bindText(8, _tmp)
        // The start time is required and bound as a plain long. The readers sort and filter on
        // this same value.
        statement.bindLong(9, entity.startedAtEpochMillis)
        // A missing end time is kept as NULL, so readers can tell a session with no end recorded
        // from one that ended at a real timestamp.
        val _tmpEndedAtEpochMillis: Long? = entity.endedAtEpochMillis
        if (_tmpEndedAtEpochMillis == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpEndedAtEpochMillis)
        }
        // SQLite has no boolean type, so each flag is stored as an integer. True becomes 1 and
        // false becomes 0, and the readers turn any nonzero value back into true.
        val _tmp_1: Int = if (entity.startedWithinWindow) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.startedEarly) 1 else 0
        statement.bindLong(12, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.allRequiredCheckpointsScanned) 1 else 0
        statement.bindLong(13, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.noMovementDetected) 1 else 0
        statement.bindLong(14, _tmp_4.toLong())
        // Notes stay NULL when absent rather than being stored as empty text.
        val _tmpValidationNotes: String? = entity.validationNotes
        if (_tmpValidationNotes == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpValidationNotes)
        }
        // The distance goes in as a floating-point value.
        statement.bindDouble(16, entity.totalDistanceMeters)
        // Both audit timestamps are written exactly as the entity holds them. Nothing here sets or
        // refreshes them, so the caller must set updatedAtEpochMillis before an update.
        statement.bindLong(17, entity.createdAtEpochMillis)
        statement.bindLong(18, entity.updatedAtEpochMillis)
      }
    }
    // The SET list repeats all eighteen columns, including the key itself, and the WHERE clause
    // adds a nineteenth placeholder for the row to match. OR ABORT makes a constraint failure
    // raise an error.
    this.__updateAdapterOfPatrolSessionEntity = object : EntityDeleteOrUpdateAdapter<PatrolSessionEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `patrol_sessions` SET `patrolSessionId` = ?,`startedByUserId` = ?,`scheduleId` = ?,`guardId` = ?,`phoneId` = ?,`phoneName` = ?,`appMode` = ?,`status` = ?,`startedAtEpochMillis` = ?,`endedAtEpochMillis` = ?,`startedWithinWindow` = ?,`startedEarly` = ?,`allRequiredCheckpointsScanned` = ?,`noMovementDetected` = ?,`validationNotes` = ?,`totalDistanceMeters` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ? WHERE `patrolSessionId` = ?"

      // Positions 1 to 18 must match the SET list in the same way as the insert binder does. The
      // only addition is position 19 at the end.
      protected override fun bind(statement: SQLiteStatement, entity: PatrolSessionEntity) {
        // There is no nullif in this query, so the key is written back as itself. An id of 0 is
        // bound and compared as 0.
        statement.bindLong(1, entity.patrolSessionId)
        // Nullable ids go in as NULL when absent, exactly as in the insert.
        val _tmpStartedByUserId: Long? = entity.startedByUserId
        if (_tmpStartedByUserId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpStartedByUserId)
        }
        val _tmpScheduleId: Long? = entity.scheduleId
        if (_tmpScheduleId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpScheduleId)
        }
        val _tmpGuardId: Long? = entity.guardId
        if (_tmpGuardId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpGuardId)
        }
        statement.bindText(5, entity.phoneId)
        statement.bindText(6, entity.phoneName)
        statement.bindText(7, entity.appMode)
        // This uses the same text form of the status as the insert, so an update never changes how
        // a status value is spelled in the table.
        val _tmp: String = __patrolTypeConverters.fromPatrolSessionStatus(entity.status)
        statement.bindText(8, _tmp)
        statement.bindLong(9, entity.startedAtEpochMillis)
        val _tmpEndedAtEpochMillis: Long? = entity.endedAtEpochMillis
        if (_tmpEndedAtEpochMillis == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpEndedAtEpochMillis)
        }
        // The flags are stored as 1 or 0 again, so the readers decode updated rows the same way as
        // inserted ones.
        val _tmp_1: Int = if (entity.startedWithinWindow) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.startedEarly) 1 else 0
        statement.bindLong(12, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.allRequiredCheckpointsScanned) 1 else 0
        statement.bindLong(13, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.noMovementDetected) 1 else 0
        statement.bindLong(14, _tmp_4.toLong())
        val _tmpValidationNotes: String? = entity.validationNotes
        if (_tmpValidationNotes == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpValidationNotes)
        }
        // The remaining value columns mirror the insert binder one for one.
        statement.bindDouble(16, entity.totalDistanceMeters)
        statement.bindLong(17, entity.createdAtEpochMillis)
        statement.bindLong(18, entity.updatedAtEpochMillis)
        // This is the WHERE key. When no row has this id, the UPDATE matches nothing and changes
        // nothing, without raising an error.
        statement.bindLong(19, entity.patrolSessionId)
      }
    }
  }

  /**
   * Runs as a write (the second argument, read-only, is false) inside a transaction (the third
   * argument is true). The result is the row id of the new row, so a caller passing id 0 learns
   * the key SQLite assigned.
   */
  public override suspend fun insertSession(session: PatrolSessionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPatrolSessionEntity.insertAndReturnId(_connection, session)
    // The id is the block's value and becomes the suspend function's return value.
    _result
  }

  /**
   * Uses the same write-in-transaction mode as the insert. The adapter's result is dropped, so
   * callers cannot tell whether any row matched the id.
   */
  public override suspend fun updateSession(session: PatrolSessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPatrolSessionEntity.handle(_connection, session)
    // Unit is returned explicitly because the block has to yield a value.
    Unit
  }

  /**
   * The SQL text is built on each call because the number of placeholders depends on the size of
   * the list.
   */
  public override suspend fun getSessionsByIds(ids: List<Long>): List<PatrolSessionEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM patrol_sessions WHERE patrolSessionId IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one ? per id, separated by commas, so three ids give "IN (?,?,?)".
    // This count must equal the number of bindLong calls in the loop below.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The text is finished before entering the database block, so the connection is held only for
    // preparing, binding and stepping.
    val _sql: String = _stringBuilder.toString()
    // The first flag marks the work as read-only and the second asks for no transaction, unlike
    // the write methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indices start at 1, so the counter starts there and advances once per
        // id, in list order.
        var _argIndex: Int = 1
        // Duplicate ids each get their own placeholder, but IN still matches each row only once,
        // so the result can be shorter than the input list.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Indices are resolved by name once, before stepping, so the column order of SELECT * does
        // not matter. If a column is missing from the table, getColumnIndexOrThrow throws before
        // any row is read.
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfStartedByUserId: Int = getColumnIndexOrThrow(_stmt, "startedByUserId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfPhoneId: Int = getColumnIndexOrThrow(_stmt, "phoneId")
        val _columnIndexOfPhoneName: Int = getColumnIndexOrThrow(_stmt, "phoneName")
        val _columnIndexOfAppMode: Int = getColumnIndexOrThrow(_stmt, "appMode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMillis")
        val _columnIndexOfStartedWithinWindow: Int = getColumnIndexOrThrow(_stmt, "startedWithinWindow")
        val _columnIndexOfStartedEarly: Int = getColumnIndexOrThrow(_stmt, "startedEarly")
        val _columnIndexOfAllRequiredCheckpointsScanned: Int = getColumnIndexOrThrow(_stmt, "allRequiredCheckpointsScanned")
        val _columnIndexOfNoMovementDetected: Int = getColumnIndexOrThrow(_stmt, "noMovementDetected")
        val _columnIndexOfValidationNotes: Int = getColumnIndexOrThrow(_stmt, "validationNotes")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMeters")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // The query has no ORDER BY, so rows arrive in whatever order SQLite returns them, not in
        // the order of the ids. When nothing matches, the result is an empty list.
        val _result: MutableList<PatrolSessionEntity> = mutableListOf()
        // step moves to the next row and returns false once the rows run out, which ends the loop.
        while (_stmt.step()) {
          val _item_1: PatrolSessionEntity
          val _tmpPatrolSessionId: Long
          // patrolSessionId is read without a NULL check, matching its non-null type in the
          // entity.
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          // Nullable columns are tested with isNull first, because getLong on a NULL cell returns
          // 0, which could not be told apart from a real id of 0.
          val _tmpStartedByUserId: Long?
          if (_stmt.isNull(_columnIndexOfStartedByUserId)) {
            _tmpStartedByUserId = null
          } else {
            _tmpStartedByUserId = _stmt.getLong(_columnIndexOfStartedByUserId)
          }
          val _tmpScheduleId: Long?
          if (_stmt.isNull(_columnIndexOfScheduleId)) {
            _tmpScheduleId = null
          } else {
            _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          }
          val _tmpGuardId: Long?
          if (_stmt.isNull(_columnIndexOfGuardId)) {
            _tmpGuardId = null
          } else {
            _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          }
          val _tmpPhoneId: String
          // Text columns backed by non-null entity fields are read directly with getText, without
          // a NULL check.
          _tmpPhoneId = _stmt.getText(_columnIndexOfPhoneId)
          val _tmpPhoneName: String
          _tmpPhoneName = _stmt.getText(_columnIndexOfPhoneName)
          val _tmpAppMode: String
          _tmpAppMode = _stmt.getText(_columnIndexOfAppMode)
          val _tmpStatus: PatrolSessionStatus
          val _tmp: String
          // The stored text is turned back into the enum by the same converter instance that wrote
          // it.
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __patrolTypeConverters.toPatrolSessionStatus(_tmp)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          // A null end time means the session has no end recorded.
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
          }
          val _tmpStartedWithinWindow: Boolean
          val _tmp_1: Int
          // Each flag is read as a long and narrowed to Int. Any nonzero value becomes true, so a
          // stored 1 reads as true and a stored 0 as false.
          _tmp_1 = _stmt.getLong(_columnIndexOfStartedWithinWindow).toInt()
          _tmpStartedWithinWindow = _tmp_1 != 0
          val _tmpStartedEarly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStartedEarly).toInt()
          _tmpStartedEarly = _tmp_2 != 0
          val _tmpAllRequiredCheckpointsScanned: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllRequiredCheckpointsScanned).toInt()
          _tmpAllRequiredCheckpointsScanned = _tmp_3 != 0
          val _tmpNoMovementDetected: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfNoMovementDetected).toInt()
          _tmpNoMovementDetected = _tmp_4 != 0
          // Notes come back as null only when stored as NULL. Empty text stays empty.
          val _tmpValidationNotes: String?
          if (_stmt.isNull(_columnIndexOfValidationNotes)) {
            _tmpValidationNotes = null
          } else {
            _tmpValidationNotes = _stmt.getText(_columnIndexOfValidationNotes)
          }
          val _tmpTotalDistanceMeters: Double
          // The distance is read back as a double, matching bindDouble on the way in.
          _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // The arguments are positional and follow the entity constructor's parameter order.
          // Reordering the constructor's parameters means reordering this call in every reader.
          _item_1 = PatrolSessionEntity(_tmpPatrolSessionId,_tmpStartedByUserId,_tmpScheduleId,_tmpGuardId,_tmpPhoneId,_tmpPhoneName,_tmpAppMode,_tmpStatus,_tmpStartedAtEpochMillis,_tmpEndedAtEpochMillis,_tmpStartedWithinWindow,_tmpStartedEarly,_tmpAllRequiredCheckpointsScanned,_tmpNoMovementDetected,_tmpValidationNotes,_tmpTotalDistanceMeters,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item_1)
        }
        // The list is the block's value and becomes the function's result.
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or the
        // converter throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow instead of suspending. The query runs when the Flow is collected and runs again
   * after writes to patrol_sessions.
   */
  public override fun observeActiveSession(): Flow<PatrolSessionEntity?> {
    // The 'ACTIVE' literal is compared with the text the status converter stored, so only rows
    // whose status converts to exactly that text match. If several rows match, the one with the
    // latest start time wins. Rows with equal start times have no defined order between them.
    val _sql: String = "SELECT * FROM patrol_sessions WHERE status = 'ACTIVE' ORDER BY startedAtEpochMillis DESC LIMIT 1"
    // The table-name array tells createFlow which table to watch. The false argument means the
    // query does not run inside a transaction.
    return createFlow(__db, false, arrayOf("patrol_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The column lookup works as in getSessionsByIds but is repeated each time the Flow
        // re-runs the query.
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfStartedByUserId: Int = getColumnIndexOrThrow(_stmt, "startedByUserId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfPhoneId: Int = getColumnIndexOrThrow(_stmt, "phoneId")
        val _columnIndexOfPhoneName: Int = getColumnIndexOrThrow(_stmt, "phoneName")
        val _columnIndexOfAppMode: Int = getColumnIndexOrThrow(_stmt, "appMode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMillis")
        val _columnIndexOfStartedWithinWindow: Int = getColumnIndexOrThrow(_stmt, "startedWithinWindow")
        val _columnIndexOfStartedEarly: Int = getColumnIndexOrThrow(_stmt, "startedEarly")
        val _columnIndexOfAllRequiredCheckpointsScanned: Int = getColumnIndexOrThrow(_stmt, "allRequiredCheckpointsScanned")
        val _columnIndexOfNoMovementDetected: Int = getColumnIndexOrThrow(_stmt, "noMovementDetected")
        val _columnIndexOfValidationNotes: Int = getColumnIndexOrThrow(_stmt, "validationNotes")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMeters")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // Only the first row is read, since LIMIT 1 leaves at most one.
        val _result: PatrolSessionEntity?
        if (_stmt.step()) {
          // Each row is mapped field for field as in getSessionsByIds.
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpStartedByUserId: Long?
          if (_stmt.isNull(_columnIndexOfStartedByUserId)) {
            _tmpStartedByUserId = null
          } else {
            _tmpStartedByUserId = _stmt.getLong(_columnIndexOfStartedByUserId)
          }
          val _tmpScheduleId: Long?
          if (_stmt.isNull(_columnIndexOfScheduleId)) {
            _tmpScheduleId = null
          } else {
            _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          }
          val _tmpGuardId: Long?
          if (_stmt.isNull(_columnIndexOfGuardId)) {
            _tmpGuardId = null
          } else {
            _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          }
          val _tmpPhoneId: String
          _tmpPhoneId = _stmt.getText(_columnIndexOfPhoneId)
          val _tmpPhoneName: String
          _tmpPhoneName = _stmt.getText(_columnIndexOfPhoneName)
          val _tmpAppMode: String
          _tmpAppMode = _stmt.getText(_columnIndexOfAppMode)
          val _tmpStatus: PatrolSessionStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // The status text goes back through the shared converter here as well.
          _tmpStatus = __patrolTypeConverters.toPatrolSessionStatus(_tmp)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
          }
          val _tmpStartedWithinWindow: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStartedWithinWindow).toInt()
          _tmpStartedWithinWindow = _tmp_1 != 0
          val _tmpStartedEarly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStartedEarly).toInt()
          _tmpStartedEarly = _tmp_2 != 0
          val _tmpAllRequiredCheckpointsScanned: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllRequiredCheckpointsScanned).toInt()
          _tmpAllRequiredCheckpointsScanned = _tmp_3 != 0
          val _tmpNoMovementDetected: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfNoMovementDetected).toInt()
          _tmpNoMovementDetected = _tmp_4 != 0
          val _tmpValidationNotes: String?
          if (_stmt.isNull(_columnIndexOfValidationNotes)) {
            _tmpValidationNotes = null
          } else {
            _tmpValidationNotes = _stmt.getText(_columnIndexOfValidationNotes)
          }
          val _tmpTotalDistanceMeters: Double
          _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // The single matching row becomes the value the Flow emits.
          _result = PatrolSessionEntity(_tmpPatrolSessionId,_tmpStartedByUserId,_tmpScheduleId,_tmpGuardId,_tmpPhoneId,_tmpPhoneName,_tmpAppMode,_tmpStatus,_tmpStartedAtEpochMillis,_tmpEndedAtEpochMillis,_tmpStartedWithinWindow,_tmpStartedEarly,_tmpAllRequiredCheckpointsScanned,_tmpNoMovementDetected,_tmpValidationNotes,_tmpTotalDistanceMeters,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          // When no row is active the Flow emits null, for example after the only active session
          // is updated to another status.
          _result = null
        }
        _result
      } finally {
        // The statement is closed after each run. Every re-run prepares a fresh statement.
        _stmt.close()
      }
    }
  }

  /**
   * Returns all sessions, newest start first. Each change to the table produces a whole new list,
   * not a set of changes.
   */
  public override fun observeAllSessions(): Flow<List<PatrolSessionEntity>> {
    val _sql: String = "SELECT * FROM patrol_sessions ORDER BY startedAtEpochMillis DESC"
    // Uses the same watched table and transaction setting as observeActiveSession.
    return createFlow(__db, false, arrayOf("patrol_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfStartedByUserId: Int = getColumnIndexOrThrow(_stmt, "startedByUserId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfPhoneId: Int = getColumnIndexOrThrow(_stmt, "phoneId")
        val _columnIndexOfPhoneName: Int = getColumnIndexOrThrow(_stmt, "phoneName")
        val _columnIndexOfAppMode: Int = getColumnIndexOrThrow(_stmt, "appMode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMillis")
        val _columnIndexOfStartedWithinWindow: Int = getColumnIndexOrThrow(_stmt, "startedWithinWindow")
        val _columnIndexOfStartedEarly: Int = getColumnIndexOrThrow(_stmt, "startedEarly")
        val _columnIndexOfAllRequiredCheckpointsScanned: Int = getColumnIndexOrThrow(_stmt, "allRequiredCheckpointsScanned")
        val _columnIndexOfNoMovementDetected: Int = getColumnIndexOrThrow(_stmt, "noMovementDetected")
        val _columnIndexOfValidationNotes: Int = getColumnIndexOrThrow(_stmt, "validationNotes")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMeters")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // An empty table gives an empty list rather than null.
        val _result: MutableList<PatrolSessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PatrolSessionEntity
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpStartedByUserId: Long?
          if (_stmt.isNull(_columnIndexOfStartedByUserId)) {
            _tmpStartedByUserId = null
          } else {
            _tmpStartedByUserId = _stmt.getLong(_columnIndexOfStartedByUserId)
          }
          val _tmpScheduleId: Long?
          if (_stmt.isNull(_columnIndexOfScheduleId)) {
            _tmpScheduleId = null
          } else {
            _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          }
          val _tmpGuardId: Long?
          if (_stmt.isNull(_columnIndexOfGuardId)) {
            _tmpGuardId = null
          } else {
            _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          }
          val _tmpPhoneId: String
          _tmpPhoneId = _stmt.getText(_columnIndexOfPhoneId)
          val _tmpPhoneName: String
          _tmpPhoneName = _stmt.getText(_columnIndexOfPhoneName)
          val _tmpAppMode: String
          _tmpAppMode = _stmt.getText(_columnIndexOfAppMode)
          val _tmpStatus: PatrolSessionStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // The status is decoded through the shared converter, as in the other readers.
          _tmpStatus = __patrolTypeConverters.toPatrolSessionStatus(_tmp)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
          }
          val _tmpStartedWithinWindow: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStartedWithinWindow).toInt()
          _tmpStartedWithinWindow = _tmp_1 != 0
          val _tmpStartedEarly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStartedEarly).toInt()
          _tmpStartedEarly = _tmp_2 != 0
          val _tmpAllRequiredCheckpointsScanned: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllRequiredCheckpointsScanned).toInt()
          _tmpAllRequiredCheckpointsScanned = _tmp_3 != 0
          val _tmpNoMovementDetected: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfNoMovementDetected).toInt()
          _tmpNoMovementDetected = _tmp_4 != 0
          val _tmpValidationNotes: String?
          if (_stmt.isNull(_columnIndexOfValidationNotes)) {
            _tmpValidationNotes = null
          } else {
            _tmpValidationNotes = _stmt.getText(_columnIndexOfValidationNotes)
          }
          val _tmpTotalDistanceMeters: Double
          _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // The constructor arguments follow the same positional order as in the other readers.
          _item = PatrolSessionEntity(_tmpPatrolSessionId,_tmpStartedByUserId,_tmpScheduleId,_tmpGuardId,_tmpPhoneId,_tmpPhoneName,_tmpAppMode,_tmpStatus,_tmpStartedAtEpochMillis,_tmpEndedAtEpochMillis,_tmpStartedWithinWindow,_tmpStartedEarly,_tmpAllRequiredCheckpointsScanned,_tmpNoMovementDetected,_tmpValidationNotes,_tmpTotalDistanceMeters,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is released on every run, including one that fails partway through
        // mapping.
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot lookup by key. LIMIT 1 stops the scan at the first match.
   */
  public override suspend fun getSessionById(sessionId: Long): PatrolSessionEntity? {
    val _sql: String = "SELECT * FROM patrol_sessions WHERE patrolSessionId = ? LIMIT 1"
    // Runs read-only and outside a transaction, like the other one-shot readers.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The counter is set once and never advanced, because there is only one parameter.
      var _argIndex: Int = 1
      try {
        // The id is bound before the column lookups. Both happen before the first step executes
        // the query.
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfStartedByUserId: Int = getColumnIndexOrThrow(_stmt, "startedByUserId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfPhoneId: Int = getColumnIndexOrThrow(_stmt, "phoneId")
        val _columnIndexOfPhoneName: Int = getColumnIndexOrThrow(_stmt, "phoneName")
        val _columnIndexOfAppMode: Int = getColumnIndexOrThrow(_stmt, "appMode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMillis")
        val _columnIndexOfStartedWithinWindow: Int = getColumnIndexOrThrow(_stmt, "startedWithinWindow")
        val _columnIndexOfStartedEarly: Int = getColumnIndexOrThrow(_stmt, "startedEarly")
        val _columnIndexOfAllRequiredCheckpointsScanned: Int = getColumnIndexOrThrow(_stmt, "allRequiredCheckpointsScanned")
        val _columnIndexOfNoMovementDetected: Int = getColumnIndexOrThrow(_stmt, "noMovementDetected")
        val _columnIndexOfValidationNotes: Int = getColumnIndexOrThrow(_stmt, "validationNotes")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMeters")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // When no row has that id the result is null instead of an error.
        val _result: PatrolSessionEntity?
        if (_stmt.step()) {
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpStartedByUserId: Long?
          if (_stmt.isNull(_columnIndexOfStartedByUserId)) {
            _tmpStartedByUserId = null
          } else {
            _tmpStartedByUserId = _stmt.getLong(_columnIndexOfStartedByUserId)
          }
          val _tmpScheduleId: Long?
          if (_stmt.isNull(_columnIndexOfScheduleId)) {
            _tmpScheduleId = null
          } else {
            _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          }
          val _tmpGuardId: Long?
          if (_stmt.isNull(_columnIndexOfGuardId)) {
            _tmpGuardId = null
          } else {
            _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          }
          val _tmpPhoneId: String
          _tmpPhoneId = _stmt.getText(_columnIndexOfPhoneId)
          val _tmpPhoneName: String
          _tmpPhoneName = _stmt.getText(_columnIndexOfPhoneName)
          val _tmpAppMode: String
          _tmpAppMode = _stmt.getText(_columnIndexOfAppMode)
          val _tmpStatus: PatrolSessionStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __patrolTypeConverters.toPatrolSessionStatus(_tmp)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
          }
          val _tmpStartedWithinWindow: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStartedWithinWindow).toInt()
          _tmpStartedWithinWindow = _tmp_1 != 0
          val _tmpStartedEarly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStartedEarly).toInt()
          _tmpStartedEarly = _tmp_2 != 0
          val _tmpAllRequiredCheckpointsScanned: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllRequiredCheckpointsScanned).toInt()
          _tmpAllRequiredCheckpointsScanned = _tmp_3 != 0
          val _tmpNoMovementDetected: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfNoMovementDetected).toInt()
          _tmpNoMovementDetected = _tmp_4 != 0
          val _tmpValidationNotes: String?
          if (_stmt.isNull(_columnIndexOfValidationNotes)) {
            _tmpValidationNotes = null
          } else {
            _tmpValidationNotes = _stmt.getText(_columnIndexOfValidationNotes)
          }
          val _tmpTotalDistanceMeters: Double
          _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = PatrolSessionEntity(_tmpPatrolSessionId,_tmpStartedByUserId,_tmpScheduleId,_tmpGuardId,_tmpPhoneId,_tmpPhoneName,_tmpAppMode,_tmpStatus,_tmpStartedAtEpochMillis,_tmpEndedAtEpochMillis,_tmpStartedWithinWindow,_tmpStartedEarly,_tmpAllRequiredCheckpointsScanned,_tmpNoMovementDetected,_tmpValidationNotes,_tmpTotalDistanceMeters,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        // Holds either the mapped row or null.
        _result
      } finally {
        // The statement is closed even when mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Both bounds are inclusive. With start 1000 and end 2000, rows starting at 1000 and at 2000 are
   * returned and a row starting at 2001 is not. If start is greater than end, no row passes both
   * tests and the list is empty. Results come back oldest first.
   */
  public override suspend fun getSessionsStartedBetween(startInclusiveEpochMillis: Long,
      endInclusiveEpochMillis: Long): List<PatrolSessionEntity> {
    val _sql: String = "SELECT * FROM patrol_sessions WHERE startedAtEpochMillis >= ? AND startedAtEpochMillis <= ? ORDER BY startedAtEpochMillis ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The first placeholder takes the lower bound.
        _stmt.bindLong(_argIndex, startInclusiveEpochMillis)
        // The index is set directly to 2 for the upper bound rather than incremented.
        _argIndex = 2
        _stmt.bindLong(_argIndex, endInclusiveEpochMillis)
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfStartedByUserId: Int = getColumnIndexOrThrow(_stmt, "startedByUserId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfPhoneId: Int = getColumnIndexOrThrow(_stmt, "phoneId")
        val _columnIndexOfPhoneName: Int = getColumnIndexOrThrow(_stmt, "phoneName")
        val _columnIndexOfAppMode: Int = getColumnIndexOrThrow(_stmt, "appMode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMillis")
        val _columnIndexOfStartedWithinWindow: Int = getColumnIndexOrThrow(_stmt, "startedWithinWindow")
        val _columnIndexOfStartedEarly: Int = getColumnIndexOrThrow(_stmt, "startedEarly")
        val _columnIndexOfAllRequiredCheckpointsScanned: Int = getColumnIndexOrThrow(_stmt, "allRequiredCheckpointsScanned")
        val _columnIndexOfNoMovementDetected: Int = getColumnIndexOrThrow(_stmt, "noMovementDetected")
        val _columnIndexOfValidationNotes: Int = getColumnIndexOrThrow(_stmt, "validationNotes")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMeters")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // No session in the range gives an empty list.
        val _result: MutableList<PatrolSessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PatrolSessionEntity
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpStartedByUserId: Long?
          if (_stmt.isNull(_columnIndexOfStartedByUserId)) {
            _tmpStartedByUserId = null
          } else {
            _tmpStartedByUserId = _stmt.getLong(_columnIndexOfStartedByUserId)
          }
          val _tmpScheduleId: Long?
          if (_stmt.isNull(_columnIndexOfScheduleId)) {
            _tmpScheduleId = null
          } else {
            _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          }
          val _tmpGuardId: Long?
          if (_stmt.isNull(_columnIndexOfGuardId)) {
            _tmpGuardId = null
          } else {
            _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          }
          val _tmpPhoneId: String
          _tmpPhoneId = _stmt.getText(_columnIndexOfPhoneId)
          val _tmpPhoneName: String
          _tmpPhoneName = _stmt.getText(_columnIndexOfPhoneName)
          val _tmpAppMode: String
          _tmpAppMode = _stmt.getText(_columnIndexOfAppMode)
          val _tmpStatus: PatrolSessionStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // The status is decoded the same way as in every other reader.
          _tmpStatus = __patrolTypeConverters.toPatrolSessionStatus(_tmp)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
          }
          val _tmpStartedWithinWindow: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStartedWithinWindow).toInt()
          _tmpStartedWithinWindow = _tmp_1 != 0
          val _tmpStartedEarly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStartedEarly).toInt()
          _tmpStartedEarly = _tmp_2 != 0
          val _tmpAllRequiredCheckpointsScanned: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllRequiredCheckpointsScanned).toInt()
          _tmpAllRequiredCheckpointsScanned = _tmp_3 != 0
          val _tmpNoMovementDetected: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfNoMovementDetected).toInt()
          _tmpNoMovementDetected = _tmp_4 != 0
          val _tmpValidationNotes: String?
          if (_stmt.isNull(_columnIndexOfValidationNotes)) {
            _tmpValidationNotes = null
          } else {
            _tmpValidationNotes = _stmt.getText(_columnIndexOfValidationNotes)
          }
          val _tmpTotalDistanceMeters: Double
          _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // The entity is built from the row with the constructor's positional order.
          _item = PatrolSessionEntity(_tmpPatrolSessionId,_tmpStartedByUserId,_tmpScheduleId,_tmpGuardId,_tmpPhoneId,_tmpPhoneName,_tmpAppMode,_tmpStatus,_tmpStartedAtEpochMillis,_tmpEndedAtEpochMillis,_tmpStartedWithinWindow,_tmpStartedEarly,_tmpAllRequiredCheckpointsScanned,_tmpNoMovementDetected,_tmpValidationNotes,_tmpTotalDistanceMeters,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed whether the loop finishes or throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the most recently started session whatever its status, so it can be ended as well as
   * active. Each write to the table triggers a new emission.
   */
  public override fun observeLatestSession(): Flow<PatrolSessionEntity?> {
    val _sql: String = "SELECT * FROM patrol_sessions ORDER BY startedAtEpochMillis DESC LIMIT 1"
    // Watches patrol_sessions exactly as the other observe methods do.
    return createFlow(__db, false, arrayOf("patrol_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfStartedByUserId: Int = getColumnIndexOrThrow(_stmt, "startedByUserId")
        val _columnIndexOfScheduleId: Int = getColumnIndexOrThrow(_stmt, "scheduleId")
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfPhoneId: Int = getColumnIndexOrThrow(_stmt, "phoneId")
        val _columnIndexOfPhoneName: Int = getColumnIndexOrThrow(_stmt, "phoneName")
        val _columnIndexOfAppMode: Int = getColumnIndexOrThrow(_stmt, "appMode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMillis")
        val _columnIndexOfStartedWithinWindow: Int = getColumnIndexOrThrow(_stmt, "startedWithinWindow")
        val _columnIndexOfStartedEarly: Int = getColumnIndexOrThrow(_stmt, "startedEarly")
        val _columnIndexOfAllRequiredCheckpointsScanned: Int = getColumnIndexOrThrow(_stmt, "allRequiredCheckpointsScanned")
        val _columnIndexOfNoMovementDetected: Int = getColumnIndexOrThrow(_stmt, "noMovementDetected")
        val _columnIndexOfValidationNotes: Int = getColumnIndexOrThrow(_stmt, "validationNotes")
        val _columnIndexOfTotalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMeters")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // Null is emitted when the table is empty.
        val _result: PatrolSessionEntity?
        if (_stmt.step()) {
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpStartedByUserId: Long?
          if (_stmt.isNull(_columnIndexOfStartedByUserId)) {
            _tmpStartedByUserId = null
          } else {
            _tmpStartedByUserId = _stmt.getLong(_columnIndexOfStartedByUserId)
          }
          val _tmpScheduleId: Long?
          if (_stmt.isNull(_columnIndexOfScheduleId)) {
            _tmpScheduleId = null
          } else {
            _tmpScheduleId = _stmt.getLong(_columnIndexOfScheduleId)
          }
          val _tmpGuardId: Long?
          if (_stmt.isNull(_columnIndexOfGuardId)) {
            _tmpGuardId = null
          } else {
            _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          }
          val _tmpPhoneId: String
          _tmpPhoneId = _stmt.getText(_columnIndexOfPhoneId)
          val _tmpPhoneName: String
          _tmpPhoneName = _stmt.getText(_columnIndexOfPhoneName)
          val _tmpAppMode: String
          _tmpAppMode = _stmt.getText(_columnIndexOfAppMode)
          val _tmpStatus: PatrolSessionStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // The status is decoded through the shared converter here as well.
          _tmpStatus = __patrolTypeConverters.toPatrolSessionStatus(_tmp)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
          }
          val _tmpStartedWithinWindow: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStartedWithinWindow).toInt()
          _tmpStartedWithinWindow = _tmp_1 != 0
          val _tmpStartedEarly: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStartedEarly).toInt()
          _tmpStartedEarly = _tmp_2 != 0
          val _tmpAllRequiredCheckpointsScanned: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllRequiredCheckpointsScanned).toInt()
          _tmpAllRequiredCheckpointsScanned = _tmp_3 != 0
          val _tmpNoMovementDetected: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfNoMovementDetected).toInt()
          _tmpNoMovementDetected = _tmp_4 != 0
          val _tmpValidationNotes: String?
          if (_stmt.isNull(_columnIndexOfValidationNotes)) {
            _tmpValidationNotes = null
          } else {
            _tmpValidationNotes = _stmt.getText(_columnIndexOfValidationNotes)
          }
          val _tmpTotalDistanceMeters: Double
          _tmpTotalDistanceMeters = _stmt.getDouble(_columnIndexOfTotalDistanceMeters)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = PatrolSessionEntity(_tmpPatrolSessionId,_tmpStartedByUserId,_tmpScheduleId,_tmpGuardId,_tmpPhoneId,_tmpPhoneName,_tmpAppMode,_tmpStatus,_tmpStartedAtEpochMillis,_tmpEndedAtEpochMillis,_tmpStartedWithinWindow,_tmpStartedEarly,_tmpAllRequiredCheckpointsScanned,_tmpNoMovementDetected,_tmpValidationNotes,_tmpTotalDistanceMeters,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          // An empty table leads here, and the Flow emits null.
          _result = null
        }
        _result
      } finally {
        // Each re-run closes its own statement.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by key and returns how many rows went away, 0 when no row has that id.
   */
  public override suspend fun deleteSession(sessionId: Long): Int {
    val _sql: String = "DELETE FROM patrol_sessions WHERE patrolSessionId = ?"
    // Runs in write mode inside a transaction, like the insert and the update.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, sessionId)
        // A DELETE yields no rows, so a single step runs it to completion, and its boolean result
        // is ignored.
        _stmt.step()
        // The count is read from the same connection straight after the step, so it reflects this
        // DELETE and no other statement. It becomes the returned Int.
        getTotalChangedRows(_connection)
      } finally {
        // The statement is closed even if the delete fails.
        _stmt.close()
      }
    }
  }

  /**
   * Reports which converter classes must be supplied from outside. The list is empty because the
   * one converter in use is constructed by this class itself.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
