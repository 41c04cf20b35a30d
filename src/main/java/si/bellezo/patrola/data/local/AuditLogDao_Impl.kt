/*
 * Implements AuditLogDao against a RoomDatabase. An insert adapter binds an AuditLogEntity's eight
 * fields to an INSERT OR ABORT statement, and a query block reads each result row back into an
 * entity. Both directions use one PatrolTypeConverters instance to turn AuditActorType into text
 * and back, so the two converter methods must agree. The Flow from observeAuditLogs re-runs its
 * query whenever Room marks audit_logs changed, for example after insertLog writes a row.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names =
["CAST_NEVER_SUCCEEDS", "DEPRECATION", "REDUNDANT_PROJECTION",
    "RedundantVisibilityModifier", "UNCHECKED_CAST", "USELESS_CAST"])
public class AuditLogDao_Impl(
  __db: RoomDatabase,
) : AuditLogDao {
  /**
   * Shared by the insert path and the flow query.
   */
  private val __db: RoomDatabase

  /**
   * Created here rather than supplied by the database, which is why requiredConverters below is
   * empty.
   */
  private val __patrolTypeConverters: PatrolTypeConverters = PatrolTypeConverters()

  private val __insertAdapterOfAuditLogEntity: EntityInsertAdapter<AuditLogEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAuditLogEntity = object : EntityInsertAdapter<AuditLogEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite picks the next rowid: an entity with the
      // default 0L gets a fresh id, while 42 is stored as 42 and aborts if that id already exists.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `audit_logs` (`auditLogId`,`actorType`,`actorReference`,`action`,`entityType`,`entityId`,`details`,`createdAtEpochMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AuditLogEntity) {
        // Bind indexes 1 to 8 follow the column list in the query above, so the two must change
        // together.
        statement.bindLong(1, entity.auditLogId)
        // The stored text is whatever fromAuditActorType returns, and the reader below passes it
        // to toAuditActorType.
        val _tmp: String = __patrolTypeConverters.fromAuditActorType(entity.actorType)
        statement.bindText(2, _tmp)
        val _tmpActorReference: String? = entity.actorReference
        // Nullable fields bind an explicit NULL instead of text.
        if (_tmpActorReference == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpActorReference)
        }
        statement.bindText(4, entity.action)
        statement.bindText(5, entity.entityType)
        val _tmpEntityId: String? = entity.entityId
        if (_tmpEntityId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpEntityId)
        }
        val _tmpDetails: String? = entity.details
        if (_tmpDetails == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpDetails)
        }
        statement.bindLong(8, entity.createdAtEpochMillis)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction and returns the rowid that SQLite assigned.
   */
  public override suspend fun insertLog(log: AuditLogEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfAuditLogEntity.insertAndReturnId(_connection, log)
    _result
  }

  public override fun observeAuditLogs(): Flow<List<AuditLogEntity>> {
    val _sql: String = "SELECT * FROM audit_logs ORDER BY createdAtEpochMillis DESC"
    // Room watches only the tables listed here to decide when to re-run the query.
    return createFlow(__db, false, arrayOf("audit_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so the column order of SELECT * does not matter; a
        // missing column throws.
        val _columnIndexOfAuditLogId: Int = getColumnIndexOrThrow(_stmt, "auditLogId")
        val _columnIndexOfActorType: Int = getColumnIndexOrThrow(_stmt, "actorType")
        val _columnIndexOfActorReference: Int = getColumnIndexOrThrow(_stmt, "actorReference")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _result: MutableList<AuditLogEntity> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, so an empty
        // table yields an empty list.
        while (_stmt.step()) {
          val _item: AuditLogEntity
          val _tmpAuditLogId: Long
          _tmpAuditLogId = _stmt.getLong(_columnIndexOfAuditLogId)
          val _tmpActorType: AuditActorType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfActorType)
          // Text in this column that toAuditActorType cannot map is handled by that converter, not
          // here.
          _tmpActorType = __patrolTypeConverters.toAuditActorType(_tmp)
          val _tmpActorReference: String?
          if (_stmt.isNull(_columnIndexOfActorReference)) {
            _tmpActorReference = null
          } else {
            _tmpActorReference = _stmt.getText(_columnIndexOfActorReference)
          }
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String?
          if (_stmt.isNull(_columnIndexOfEntityId)) {
            _tmpEntityId = null
          } else {
            _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          }
          val _tmpDetails: String?
          if (_stmt.isNull(_columnIndexOfDetails)) {
            _tmpDetails = null
          } else {
            _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          // Arguments are positional and must match the parameter order of AuditLogEntity.
          _item =
              AuditLogEntity(_tmpAuditLogId,_tmpActorType,_tmpActorReference,_tmpAction,_tmpEntityType,_tmpEntityId,_tmpDetails,_tmpCreatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement even if reading a row or converting a value throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
