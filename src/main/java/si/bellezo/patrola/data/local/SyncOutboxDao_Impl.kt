/*
 * Runs the outbox queries against SQLite through Room's connection API. Each method prepares its
 * SQL, binds arguments by 1-based position and steps the statement. It closes the statement in a
 * finally block, so a thrown error still releases it. Reads use a read-only connection outside a
 * transaction, while queueNfc and acknowledge run writable inside one. observeCount instead builds
 * a Flow that reruns the count whenever sync_outbox changes.
 */
package si.bellezo.patrola.data.local

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
class SyncOutboxDao_Impl(
  __db: RoomDatabase,
) : SyncOutboxDao {
  /**
   * Database whose connections every query borrows; it is set once in init from the constructor
   * argument.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun pendingNfc(): SyncOutboxEntry? {
    val _sql: String = "SELECT * FROM sync_outbox WHERE kind = 'nfc' AND recordId = 0"
    // Read-only and outside a transaction; the block's value becomes the method's result.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name rather than by position, and a missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: SyncOutboxEntry?
        if (_stmt.step()) {
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRecordId: Long
          _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          _result = SyncOutboxEntry(_tmpKind,_tmpRecordId,_tmpRevision)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pending(limit: Int): List<SyncOutboxEntry> {
    val _sql: String = "SELECT * FROM sync_outbox WHERE kind != 'nfc' ORDER BY CASE kind WHEN 'issue' THEN 0 WHEN 'session' THEN 1 ELSE 2 END, recordId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // SQLite treats a negative limit as no upper bound; a limit of zero returns an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: MutableList<SyncOutboxEntry> = mutableListOf()
        // Each step advances one row, and the loop ends when step returns false, so an empty queue
        // gives an empty list.
        while (_stmt.step()) {
          val _item: SyncOutboxEntry
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRecordId: Long
          _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          _item = SyncOutboxEntry(_tmpKind,_tmpRecordId,_tmpRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sync_outbox"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          // COUNT(*) yields one row even for an empty table; toInt wraps if the count ever exceeds
          // the Int range.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM sync_outbox"
    // false means no transaction, and the table array names what must change to trigger a fresh
    // emission.
    return createFlow(__db, false, arrayOf("sync_outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun queueNfc(revision: String) {
    val _sql: String = "INSERT OR REPLACE INTO sync_outbox(kind, recordId, revision) VALUES ('nfc', 0, ?)"
    // Writable and inside a transaction, so the statement commits or rolls back as a unit.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, revision)
        // A single step executes the write; there are no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun acknowledge(
    kind: String,
    id: Long,
    revision: String,
  ) {
    val _sql: String = "DELETE FROM sync_outbox WHERE kind = ? AND recordId = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, revision)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps to String or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
