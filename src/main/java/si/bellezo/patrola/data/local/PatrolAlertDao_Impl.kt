package si.bellezo.patrola.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class PatrolAlertDao_Impl(
  __db: RoomDatabase,
) : PatrolAlertDao {
  private val __db: RoomDatabase

  private val __patrolTypeConverters: PatrolTypeConverters = PatrolTypeConverters()

  private val __insertAdapterOfPatrolAlertEntity: EntityInsertAdapter<PatrolAlertEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfPatrolAlertEntity = object : EntityInsertAdapter<PatrolAlertEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `patrol_alerts` (`patrolAlertId`,`patrolSessionId`,`alertType`,`message`,`createdAtEpochMillis`,`acknowledgedAtEpochMillis`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PatrolAlertEntity) {
        statement.bindLong(1, entity.patrolAlertId)
        statement.bindLong(2, entity.patrolSessionId)
        val _tmp: String? = __patrolTypeConverters.fromPatrolAlertType(entity.alertType)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        statement.bindText(4, entity.message)
        statement.bindLong(5, entity.createdAtEpochMillis)
        val _tmpAcknowledgedAtEpochMillis: Long? = entity.acknowledgedAtEpochMillis
        if (_tmpAcknowledgedAtEpochMillis == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpAcknowledgedAtEpochMillis)
        }
      }
    }
  }

  public override suspend fun insertAlert(alert: PatrolAlertEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPatrolAlertEntity.insertAndReturnId(_connection, alert)
    _result
  }

  public override fun observeAlertsForSession(sessionId: Long): Flow<List<PatrolAlertEntity>> {
    val _sql: String =
        "SELECT * FROM patrol_alerts WHERE patrolSessionId = ? ORDER BY createdAtEpochMillis DESC"
    return createFlow(__db, false, arrayOf("patrol_alerts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfPatrolAlertId: Int = getColumnIndexOrThrow(_stmt, "patrolAlertId")
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfAlertType: Int = getColumnIndexOrThrow(_stmt, "alertType")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _columnIndexOfAcknowledgedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "acknowledgedAtEpochMillis")
        val _result: MutableList<PatrolAlertEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PatrolAlertEntity
          val _tmpPatrolAlertId: Long
          _tmpPatrolAlertId = _stmt.getLong(_columnIndexOfPatrolAlertId)
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpAlertType: PatrolAlertType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfAlertType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfAlertType)
          }
          _tmpAlertType = __patrolTypeConverters.toPatrolAlertType(_tmp) ?: error("Expected NON-NULL 'si.bellezo.patrola.`data`.local.PatrolAlertType', but it was NULL.")
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpAcknowledgedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfAcknowledgedAtEpochMillis)) {
            _tmpAcknowledgedAtEpochMillis = null
          } else {
            _tmpAcknowledgedAtEpochMillis = _stmt.getLong(_columnIndexOfAcknowledgedAtEpochMillis)
          }
          _item =
              PatrolAlertEntity(patrolAlertId = _tmpPatrolAlertId,
                  patrolSessionId = _tmpPatrolSessionId, alertType = _tmpAlertType, message =
                  _tmpMessage, createdAtEpochMillis = _tmpCreatedAtEpochMillis, acknowledgedAtEpochMillis =
                  _tmpAcknowledgedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
