/*
 * Maps IssueReportEntity objects to and from rows of the issue_reports table through Room's SQLite
 * driver API. Writes go through one insert adapter built in init, which binds the fourteen entity
 * fields by position. Reads prepare a statement, look up column positions by name, step through
 * the rows and rebuild each entity field by field. One-shot reads run as suspending read-only
 * calls on the database, while observeAllIssueReports returns a Flow that Room re-runs whenever
 * issue_reports changes. Each prepared statement is closed in a finally block once its rows are
 * read.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements IssueReportDao over the RoomDatabase passed in. Every method opens its connection
 * through that one handle, so the class keeps no per-query state between calls.
 */
@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate", "LocalVariableName", "LocalVariableCouldBeVal", "RemoveRedundantQualifierName", "NewApi")
public class IssueReportDao_Impl(
  __db: RoomDatabase,
) : IssueReportDao {
  /**
   * The database that all statements run against; it is set once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused for every insert, so the INSERT text and its binding logic exist in a
   * single place.
   */
  private val __insertAdapterOfIssueReportEntity: EntityInsertAdapter<IssueReportEntity>
  init {
    this.__db = __db
    // Because of INSERT OR ABORT, a constraint conflict makes the statement fail and throw instead
    // of replacing the existing row or skipping the new one.
    this.__insertAdapterOfIssueReportEntity = object : EntityInsertAdapter<IssueReportEntity>() {
      // nullif(?, 0) lets an id of 0 fall back to an auto-generated one
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `issue_reports` (`issueReportId`,`patrolSessionId`,`checkpointId`,`reportedByUserId`,`reportContext`,`issue`,`urgency`,`notes`,`gpsLatitude`,`gpsLongitude`,`actionToBeTaken`,`actionTakenConfirmed`,`incidentConfigRevision`,`createdAtEpochMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds fields by 1-based position in the same order as the column list in createQuery, so
      // adding or reordering a column means changing both together. For example, an entity with
      // issueReportId 0 binds 0 at position 1, and nullif turns that 0 into NULL.
      protected override fun bind(statement: SQLiteStatement, entity: IssueReportEntity) {
        statement.bindLong(1, entity.issueReportId)
        val _tmpPatrolSessionId: Long? = entity.patrolSessionId
        // Each nullable field follows this shape: a null value binds SQL NULL, and any other value
        // binds with the matching type. Absent ids, notes, coordinates and action text are
        // therefore stored as NULL rather than 0 or an empty string.
        if (_tmpPatrolSessionId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpPatrolSessionId)
        }
        val _tmpCheckpointId: Long? = entity.checkpointId
        if (_tmpCheckpointId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpCheckpointId)
        }
        val _tmpReportedByUserId: Long? = entity.reportedByUserId
        if (_tmpReportedByUserId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpReportedByUserId)
        }
        // Non-null strings are bound directly, with no null branch.
        statement.bindText(5, entity.reportContext)
        statement.bindText(6, entity.issue)
        statement.bindText(7, entity.urgency)
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpNotes)
        }
        // Latitude and longitude are checked separately, so a row can hold one coordinate without
        // the other.
        val _tmpGpsLatitude: Double? = entity.gpsLatitude
        if (_tmpGpsLatitude == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpGpsLatitude)
        }
        val _tmpGpsLongitude: Double? = entity.gpsLongitude
        if (_tmpGpsLongitude == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpGpsLongitude)
        }
        val _tmpActionToBeTaken: String? = entity.actionToBeTaken
        if (_tmpActionToBeTaken == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpActionToBeTaken)
        }
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false. The
        // readers below map any non-zero value back to true.
        val _tmp: Int = if (entity.actionTakenConfirmed) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindText(13, entity.incidentConfigRevision)
        statement.bindLong(14, entity.createdAtEpochMillis)
      }
    }
  }

  /**
   * Runs the insert as a write inside a transaction (read-only false, transaction true) and
   * returns the row id SQLite assigned, for example a new id when issueReportId was 0. A
   * constraint failure surfaces as an exception from this call.
   */
  public override suspend fun insertIssueReport(report: IssueReportEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfIssueReportEntity.insertAndReturnId(_connection, report)
  }

  /**
   * Returns the rows whose issueReportId is in ids, in whatever order SQLite yields them, since
   * the query has no ORDER BY. Ids with no matching row are simply absent, and a repeated id still
   * yields its row only once because IN tests membership.
   */
  public override suspend fun getReportsByIds(ids: List<Long>): List<IssueReportEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM issue_reports WHERE issueReportId IN (")
    val _inputSize: Int = ids.size
    // The SQL is built on each call because the placeholder count depends on the list. For ids [5,
    // 9, 12] this appends three comma-separated question marks, giving IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Runs read-only and outside a transaction, like the other one-shot read.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are 1-based and bound in list order, so in the example above position 1
        // gets 5, position 2 gets 9 and position 3 gets 12.
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Column positions are resolved by name once, before stepping, so the loop reads each row
        // by index. A missing column throws here rather than producing partially filled entities.
        val _columnIndexOfIssueReportId: Int = getColumnIndexOrThrow(_stmt, "issueReportId")
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfReportedByUserId: Int = getColumnIndexOrThrow(_stmt, "reportedByUserId")
        val _columnIndexOfReportContext: Int = getColumnIndexOrThrow(_stmt, "reportContext")
        val _columnIndexOfIssue: Int = getColumnIndexOrThrow(_stmt, "issue")
        val _columnIndexOfUrgency: Int = getColumnIndexOrThrow(_stmt, "urgency")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfActionToBeTaken: Int = getColumnIndexOrThrow(_stmt, "actionToBeTaken")
        val _columnIndexOfActionTakenConfirmed: Int = getColumnIndexOrThrow(_stmt, "actionTakenConfirmed")
        val _columnIndexOfIncidentConfigRevision: Int = getColumnIndexOrThrow(_stmt, "incidentConfigRevision")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _result: MutableList<IssueReportEntity> = mutableListOf()
        // step() advances one row per call and returns false after the last row, so when nothing
        // matches, the method returns an empty list rather than null.
        while (_stmt.step()) {
          val _item_1: IssueReportEntity
          val _tmpIssueReportId: Long
          _tmpIssueReportId = _stmt.getLong(_columnIndexOfIssueReportId)
          val _tmpPatrolSessionId: Long?
          if (_stmt.isNull(_columnIndexOfPatrolSessionId)) {
            _tmpPatrolSessionId = null
          } else {
            _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          }
          val _tmpCheckpointId: Long?
          if (_stmt.isNull(_columnIndexOfCheckpointId)) {
            _tmpCheckpointId = null
          } else {
            _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          }
          val _tmpReportedByUserId: Long?
          if (_stmt.isNull(_columnIndexOfReportedByUserId)) {
            _tmpReportedByUserId = null
          } else {
            _tmpReportedByUserId = _stmt.getLong(_columnIndexOfReportedByUserId)
          }
          // These text columns are read without an isNull check, so every row is expected to hold
          // a value in them.
          val _tmpReportContext: String
          _tmpReportContext = _stmt.getText(_columnIndexOfReportContext)
          val _tmpIssue: String
          _tmpIssue = _stmt.getText(_columnIndexOfIssue)
          val _tmpUrgency: String
          _tmpUrgency = _stmt.getText(_columnIndexOfUrgency)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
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
          val _tmpActionToBeTaken: String?
          if (_stmt.isNull(_columnIndexOfActionToBeTaken)) {
            _tmpActionToBeTaken = null
          } else {
            _tmpActionToBeTaken = _stmt.getText(_columnIndexOfActionToBeTaken)
          }
          val _tmp: Int
          // The value is read as a long and then narrowed. Any non-zero value maps to true, so a
          // stored 2 would also read as confirmed.
          _tmp = _stmt.getLong(_columnIndexOfActionTakenConfirmed).toInt()
          val _tmpActionTakenConfirmed: Boolean
          _tmpActionTakenConfirmed = _tmp != 0
          val _tmpIncidentConfigRevision: String
          _tmpIncidentConfigRevision = _stmt.getText(_columnIndexOfIncidentConfigRevision)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          // Arguments are passed by position and must follow the constructor order of
          // IssueReportEntity.
          _item_1 = IssueReportEntity(_tmpIssueReportId,_tmpPatrolSessionId,_tmpCheckpointId,_tmpReportedByUserId,_tmpReportContext,_tmpIssue,_tmpUrgency,_tmpNotes,_tmpGpsLatitude,_tmpGpsLongitude,_tmpActionToBeTaken,_tmpActionTakenConfirmed,_tmpIncidentConfigRevision,_tmpCreatedAtEpochMillis)
          _result.add(_item_1)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, a column lookup or row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs this query when collected and again each time Room marks
   * issue_reports as changed. Each run emits the whole list with the newest createdAtEpochMillis
   * first. The false argument keeps the query outside a transaction.
   */
  public override fun observeAllIssueReports(): Flow<List<IssueReportEntity>> {
    val _sql: String = "SELECT * FROM issue_reports ORDER BY createdAtEpochMillis DESC"
    // Only the tables listed here trigger a re-query, so writes to other tables do not emit a new
    // list.
    return createFlow(__db, false, arrayOf("issue_reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfIssueReportId: Int = getColumnIndexOrThrow(_stmt, "issueReportId")
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfReportedByUserId: Int = getColumnIndexOrThrow(_stmt, "reportedByUserId")
        val _columnIndexOfReportContext: Int = getColumnIndexOrThrow(_stmt, "reportContext")
        val _columnIndexOfIssue: Int = getColumnIndexOrThrow(_stmt, "issue")
        val _columnIndexOfUrgency: Int = getColumnIndexOrThrow(_stmt, "urgency")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfActionToBeTaken: Int = getColumnIndexOrThrow(_stmt, "actionToBeTaken")
        val _columnIndexOfActionTakenConfirmed: Int = getColumnIndexOrThrow(_stmt, "actionTakenConfirmed")
        val _columnIndexOfIncidentConfigRevision: Int = getColumnIndexOrThrow(_stmt, "incidentConfigRevision")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _result: MutableList<IssueReportEntity> = mutableListOf()
        // Row mapping here matches getReportsByIds and getIssueReportsForSession, so any change to
        // the entity's columns has to be made in all three readers.
        while (_stmt.step()) {
          val _item: IssueReportEntity
          val _tmpIssueReportId: Long
          _tmpIssueReportId = _stmt.getLong(_columnIndexOfIssueReportId)
          val _tmpPatrolSessionId: Long?
          if (_stmt.isNull(_columnIndexOfPatrolSessionId)) {
            _tmpPatrolSessionId = null
          } else {
            _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          }
          val _tmpCheckpointId: Long?
          if (_stmt.isNull(_columnIndexOfCheckpointId)) {
            _tmpCheckpointId = null
          } else {
            _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          }
          val _tmpReportedByUserId: Long?
          if (_stmt.isNull(_columnIndexOfReportedByUserId)) {
            _tmpReportedByUserId = null
          } else {
            _tmpReportedByUserId = _stmt.getLong(_columnIndexOfReportedByUserId)
          }
          val _tmpReportContext: String
          _tmpReportContext = _stmt.getText(_columnIndexOfReportContext)
          val _tmpIssue: String
          _tmpIssue = _stmt.getText(_columnIndexOfIssue)
          val _tmpUrgency: String
          _tmpUrgency = _stmt.getText(_columnIndexOfUrgency)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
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
          val _tmpActionToBeTaken: String?
          if (_stmt.isNull(_columnIndexOfActionToBeTaken)) {
            _tmpActionToBeTaken = null
          } else {
            _tmpActionToBeTaken = _stmt.getText(_columnIndexOfActionToBeTaken)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActionTakenConfirmed).toInt()
          val _tmpActionTakenConfirmed: Boolean
          _tmpActionTakenConfirmed = _tmp != 0
          val _tmpIncidentConfigRevision: String
          _tmpIncidentConfigRevision = _stmt.getText(_columnIndexOfIncidentConfigRevision)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          _item = IssueReportEntity(_tmpIssueReportId,_tmpPatrolSessionId,_tmpCheckpointId,_tmpReportedByUserId,_tmpReportContext,_tmpIssue,_tmpUrgency,_tmpNotes,_tmpGpsLatitude,_tmpGpsLongitude,_tmpActionToBeTaken,_tmpActionTakenConfirmed,_tmpIncidentConfigRevision,_tmpCreatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Each re-run prepares and closes its own statement, so no statement outlives a single
        // emission.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the reports of one session, oldest first. Rows whose patrolSessionId is NULL never
   * match, because NULL = ? is not true for any bound value, and an unknown sessionId yields an
   * empty list.
   */
  public override suspend fun getIssueReportsForSession(sessionId: Long): List<IssueReportEntity> {
    // There is no secondary sort key, so reports sharing the same createdAtEpochMillis have no
    // fixed relative order.
    val _sql: String = "SELECT * FROM issue_reports WHERE patrolSessionId = ? ORDER BY createdAtEpochMillis ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is position 1.
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfIssueReportId: Int = getColumnIndexOrThrow(_stmt, "issueReportId")
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfReportedByUserId: Int = getColumnIndexOrThrow(_stmt, "reportedByUserId")
        val _columnIndexOfReportContext: Int = getColumnIndexOrThrow(_stmt, "reportContext")
        val _columnIndexOfIssue: Int = getColumnIndexOrThrow(_stmt, "issue")
        val _columnIndexOfUrgency: Int = getColumnIndexOrThrow(_stmt, "urgency")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfActionToBeTaken: Int = getColumnIndexOrThrow(_stmt, "actionToBeTaken")
        val _columnIndexOfActionTakenConfirmed: Int = getColumnIndexOrThrow(_stmt, "actionTakenConfirmed")
        val _columnIndexOfIncidentConfigRevision: Int = getColumnIndexOrThrow(_stmt, "incidentConfigRevision")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _result: MutableList<IssueReportEntity> = mutableListOf()
        // Each matching row becomes one entity. A session with no reports leaves _result empty,
        // and the method returns that empty list.
        while (_stmt.step()) {
          val _item: IssueReportEntity
          val _tmpIssueReportId: Long
          _tmpIssueReportId = _stmt.getLong(_columnIndexOfIssueReportId)
          val _tmpPatrolSessionId: Long?
          if (_stmt.isNull(_columnIndexOfPatrolSessionId)) {
            _tmpPatrolSessionId = null
          } else {
            _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          }
          val _tmpCheckpointId: Long?
          if (_stmt.isNull(_columnIndexOfCheckpointId)) {
            _tmpCheckpointId = null
          } else {
            _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          }
          val _tmpReportedByUserId: Long?
          if (_stmt.isNull(_columnIndexOfReportedByUserId)) {
            _tmpReportedByUserId = null
          } else {
            _tmpReportedByUserId = _stmt.getLong(_columnIndexOfReportedByUserId)
          }
          val _tmpReportContext: String
          _tmpReportContext = _stmt.getText(_columnIndexOfReportContext)
          val _tmpIssue: String
          _tmpIssue = _stmt.getText(_columnIndexOfIssue)
          val _tmpUrgency: String
          _tmpUrgency = _stmt.getText(_columnIndexOfUrgency)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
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
          val _tmpActionToBeTaken: String?
          if (_stmt.isNull(_columnIndexOfActionToBeTaken)) {
            _tmpActionToBeTaken = null
          } else {
            _tmpActionToBeTaken = _stmt.getText(_columnIndexOfActionToBeTaken)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActionTakenConfirmed).toInt()
          val _tmpActionTakenConfirmed: Boolean
          _tmpActionTakenConfirmed = _tmp != 0
          val _tmpIncidentConfigRevision: String
          _tmpIncidentConfigRevision = _stmt.getText(_columnIndexOfIncidentConfigRevision)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          _item = IssueReportEntity(_tmpIssueReportId,_tmpPatrolSessionId,_tmpCheckpointId,_tmpReportedByUserId,_tmpReportContext,_tmpIssue,_tmpUrgency,_tmpNotes,_tmpGpsLatitude,_tmpGpsLongitude,_tmpActionToBeTaken,_tmpActionTakenConfirmed,_tmpIncidentConfigRevision,_tmpCreatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement whether mapping completes or throws.
        _stmt.close()
      }
    }
  }

  /**
   * Reports which type converter classes this DAO needs. The list is empty because every column
   * maps directly to a Long, Double or String, or to a Boolean stored as an integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
