/*
 * Implements GuardDao on top of a RoomDatabase by running fixed SQL against the guards table.
 * Writes go through performSuspending inside a write transaction, using two adapters that bind a
 * GuardEntity's six fields in column order. The observe methods return Flows from createFlow that
 * re-run their SELECT whenever the guards table is invalidated. Each query prepares a statement on
 * the given connection, maps rows back to GuardEntity by looking up column indexes by name, and
 * closes the statement in a finally block.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class GuardDao_Impl(
  private val __db: RoomDatabase,
) : GuardDao {
  /**
   * Shared by insertGuard and insertGuards; createQuery and bind must stay in step, with guardId
   * at position 1 and isActive at position 4.
   */
  private val insertAdapterOfGuardEntity: EntityInsertAdapter<GuardEntity> = object :
      EntityInsertAdapter<GuardEntity>() {
    // nullif(?, 0) turns the default guardId 0 into NULL, so SQLite assigns a new rowid. A nonzero
    // id is inserted as given and replaces the existing row if that id already exists.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `guards` (`guardId`,`name`,`employeeCode`,`isActive`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (nullif(?, 0),?,?,?,?,?)"

    // Binds in the order of the column list; a new entity with guardId 0 and isActive true binds
    // (0, name, code, 1, created, updated), and the 0 becomes NULL in SQL.
    protected override fun bind(statement: SQLiteStatement, entity: GuardEntity) {
      statement.bindLong(1, entity.guardId)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.employeeCode)
      val _tmp: Int = if (entity.isActive) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      statement.bindLong(5, entity.createdAtEpochMillis)
      statement.bindLong(6, entity.updatedAtEpochMillis)
    }
  }

  /**
   * Used only by updateGuard; the WHERE uses the entity's own guardId, so an entity whose id
   * matches no row updates nothing, and OR ABORT ends the statement on a constraint failure.
   */
  private val updateAdapterOfGuardEntity: EntityDeleteOrUpdateAdapter<GuardEntity> = object :
      EntityDeleteOrUpdateAdapter<GuardEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `guards` SET `guardId` = ?,`name` = ?,`employeeCode` = ?,`isActive` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ? WHERE `guardId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: GuardEntity) {
      statement.bindLong(1, entity.guardId)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.employeeCode)
      val _tmp: Int = if (entity.isActive) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      statement.bindLong(5, entity.createdAtEpochMillis)
      statement.bindLong(6, entity.updatedAtEpochMillis)
      // guardId is bound twice: position 1 writes the same value back in SET and position 7
      // selects the row in WHERE.
      statement.bindLong(7, entity.guardId)
    }
  }

  /**
   * Returns the rowid SQLite used for the row, which for a guardId of 0 is the newly generated id.
   */
  public override suspend fun insertGuard(guard: GuardEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = insertAdapterOfGuardEntity.insertAndReturnId(_connection, guard)
    _result
  }

  /**
   * All rows are written in one transaction, so a failure rolls back the whole batch; the returned
   * ids follow the order of the input list.
   */
  public override suspend fun insertGuards(guards: List<GuardEntity>): List<Long> =
      performSuspending(__db, false, true) { _connection ->
        val _result: List<Long> = insertAdapterOfGuardEntity.insertAndReturnIdsList(_connection,
            guards)
        _result
      }

  /**
   * The affected-row count from handle is discarded, so updating a guard that does not exist
   * completes without error.
   */
  public override suspend fun updateGuard(guard: GuardEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    updateAdapterOfGuardEntity.handle(_connection, guard)
  }

  /**
   * Emits all active guards sorted by name, and emits again after any write to guards, even one
   * that touches no active row; an empty result emits an empty list.
   */
  public override fun observeActiveGuards(): Flow<List<GuardEntity>> {
    val _sql: String = "SELECT * FROM guards WHERE isActive = 1 ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("guards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name because SELECT * gives no fixed column order; a column
        // absent from the table throws here.
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEmployeeCode: Int = getColumnIndexOrThrow(_stmt, "employeeCode")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: MutableList<GuardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuardEntity
          val _tmpGuardId: Long
          _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEmployeeCode: String
          _tmpEmployeeCode = _stmt.getText(_columnIndexOfEmployeeCode)
          val _tmpIsActive: Boolean
          val _tmp: Int
          // isActive is stored as an integer; any nonzero value reads as true, matching the 1 or 0
          // the adapters write.
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              GuardEntity(_tmpGuardId,_tmpName,_tmpEmployeeCode,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Picks the active guard with the smallest guardId, so with active ids 3 and 7 it emits guard 3;
   * it emits null when no guard is active.
   */
  public override fun observePrimaryGuard(): Flow<GuardEntity?> {
    val _sql: String = "SELECT * FROM guards WHERE isActive = 1 ORDER BY guardId ASC LIMIT 1"
    return createFlow(__db, false, arrayOf("guards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGuardId: Int = getColumnIndexOrThrow(_stmt, "guardId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfEmployeeCode: Int = getColumnIndexOrThrow(_stmt, "employeeCode")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _result: GuardEntity?
        if (_stmt.step()) {
          val _tmpGuardId: Long
          _tmpGuardId = _stmt.getLong(_columnIndexOfGuardId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpEmployeeCode: String
          _tmpEmployeeCode = _stmt.getText(_columnIndexOfEmployeeCode)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result =
              GuardEntity(_tmpGuardId,_tmpName,_tmpEmployeeCode,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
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
   * Runs read-only and outside a transaction, counting every guard whether active or not.
   */
  public override suspend fun getGuardCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM guards"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // COUNT(*) always yields one row, so this 0 branch is reached only if step returns no
          // row.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks every active guard inactive in one statement and stamps each with the same
   * updatedAtEpochMillis; rows that are already inactive keep their old timestamp.
   */
  public override suspend fun deactivateActiveGuards(updatedAtEpochMillis: Long): Unit {
    val _sql: String = "UPDATE guards SET isActive = 0, updatedAtEpochMillis = ? WHERE isActive = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deactivates only active rows whose name is exactly 'Night Shift Guard' and whose employeeCode
   * is exactly 'G-001'; all other guards stay as they are.
   */
  public override suspend fun deactivateSeedDemoGuards(updatedAtEpochMillis: Long): Unit {
    // trimMargin drops everything up to and including each leading '|', so the SQL sent to SQLite
    // has no indentation.
    val _sql: String = """
        |
        |        UPDATE guards
        |        SET isActive = 0,
        |            updatedAtEpochMillis = ?
        |        WHERE isActive = 1
        |          AND name = 'Night Shift Guard'
        |          AND employeeCode = 'G-001'
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps directly to Long, String or Boolean.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
