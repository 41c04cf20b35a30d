/*
 * Stores and reads GPS track points in the gps_track_points table through Room's connection API.
 * Inserts go through one insert adapter built in init, which binds an entity's eight fields by
 * position. Each read prepares a SELECT, binds the session id, finds column indexes by name, maps
 * rows into GpsTrackPointEntity and closes the statement in finally. The two observe methods
 * return Flows from createFlow that watch gps_track_points, so any write to that table runs their
 * query again. getLatestPointForSession runs the same newest-point query once as a suspend call.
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

@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
public class GpsTrackPointDao_Impl(
  __db: RoomDatabase,
) : GpsTrackPointDao {
  /**
   * The database that every insert and query runs on; it is assigned once in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertPoint call, so the INSERT text and binding logic
   * live in one place.
   */
  private val __insertAdapterOfGpsTrackPointEntity: EntityInsertAdapter<GpsTrackPointEntity>
  init {
    this.__db = __db
    // INSERT OR ABORT means a constraint failure ends the statement and the insert call throws
    // instead of overwriting a row.
    this.__insertAdapterOfGpsTrackPointEntity = object : EntityInsertAdapter<GpsTrackPointEntity>() {
      // An id of 0 is bound as NULL so SQLite assigns a new row id.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `gps_track_points` (`gpsTrackPointId`,`patrolSessionId`,`recordedAtEpochMillis`,`latitude`,`longitude`,`accuracyMeters`,`speedMetersPerSecond`,`provider`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Positions 1 to 8 must match the column list in createQuery. For example, an entity with id
      // 0 and null accuracy binds 0 at position 1, which nullif turns into NULL, and NULL at
      // position 6.
      protected override fun bind(statement: SQLiteStatement, entity: GpsTrackPointEntity) {
        // A nonzero id is kept as given, so reusing an id that already exists breaks the primary
        // key and aborts the insert.
        statement.bindLong(1, entity.gpsTrackPointId)
        statement.bindLong(2, entity.patrolSessionId)
        statement.bindLong(3, entity.recordedAtEpochMillis)
        statement.bindDouble(4, entity.latitude)
        statement.bindDouble(5, entity.longitude)
        // Reading the nullable field into a local lets the null check and the bind see the same
        // value. Floats are widened to Double for binding, so 3.5f is stored as 3.5.
        val _tmpAccuracyMeters: Float? = entity.accuracyMeters
        if (_tmpAccuracyMeters == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpAccuracyMeters.toDouble())
        }
        val _tmpSpeedMetersPerSecond: Float? = entity.speedMetersPerSecond
        if (_tmpSpeedMetersPerSecond == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpSpeedMetersPerSecond.toDouble())
        }
        val _tmpProvider: String? = entity.provider
        if (_tmpProvider == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpProvider)
        }
      }
    }
  }

  /**
   * The flags run the insert as a write inside a transaction. The Long returned is the row id
   * SQLite assigned, or the id that was given if it was nonzero.
   */
  public override suspend fun insertPoint(point: GpsTrackPointEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGpsTrackPointEntity.insertAndReturnId(_connection, point)
    _result
  }

  /**
   * Each emission is the session's full ordered list. It is an empty list when the session has no
   * points.
   */
  public override fun observePointsForSession(sessionId: Long): Flow<List<GpsTrackPointEntity>> {
    // Oldest point first, so the list follows the track in time order. Points that share a
    // timestamp come back in ascending id order.
    val _sql: String = "SELECT * FROM gps_track_points WHERE patrolSessionId = ? ORDER BY recordedAtEpochMillis ASC, gpsTrackPointId ASC"
    // Invalidation is per table, not per session. A point inserted for any session makes this Flow
    // query and emit again.
    return createFlow(__db, false, arrayOf("gps_track_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        // Column indexes are found by name once per query, not once per row. They throw if a
        // column is missing, so renaming a column in the entity without matching this SQL fails
        // here.
        val _columnIndexOfGpsTrackPointId: Int = getColumnIndexOrThrow(_stmt, "gpsTrackPointId")
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfRecordedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMillis")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfSpeedMetersPerSecond: Int = getColumnIndexOrThrow(_stmt, "speedMetersPerSecond")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _result: MutableList<GpsTrackPointEntity> = mutableListOf()
        // step() returns false after the last row, which ends the loop. With no matching rows the
        // loop body never runs.
        while (_stmt.step()) {
          val _item: GpsTrackPointEntity
          val _tmpGpsTrackPointId: Long
          _tmpGpsTrackPointId = _stmt.getLong(_columnIndexOfGpsTrackPointId)
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpRecordedAtEpochMillis: Long
          _tmpRecordedAtEpochMillis = _stmt.getLong(_columnIndexOfRecordedAtEpochMillis)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          // The NULL check comes first because getDouble on a NULL column gives 0.0, which would
          // turn "unknown" into zero. Narrowing back to Float is exact for values that were
          // written from a Float.
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpSpeedMetersPerSecond: Float?
          if (_stmt.isNull(_columnIndexOfSpeedMetersPerSecond)) {
            _tmpSpeedMetersPerSecond = null
          } else {
            _tmpSpeedMetersPerSecond = _stmt.getDouble(_columnIndexOfSpeedMetersPerSecond).toFloat()
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          // Arguments are positional, so their order must match the GpsTrackPointEntity
          // constructor.
          _item = GpsTrackPointEntity(_tmpGpsTrackPointId,_tmpPatrolSessionId,_tmpRecordedAtEpochMillis,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpSpeedMetersPerSecond,_tmpProvider)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading or mapping a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the newest point each time the table changes, or null while the session has no points.
   */
  public override fun observeLatestPointForSession(sessionId: Long): Flow<GpsTrackPointEntity?> {
    // DESC with LIMIT 1 picks the newest point. If several share that timestamp, the one with the
    // highest id is returned.
    val _sql: String = "SELECT * FROM gps_track_points WHERE patrolSessionId = ? ORDER BY recordedAtEpochMillis DESC, gpsTrackPointId DESC LIMIT 1"
    // Like the list query, this re-runs on any write to gps_track_points, so it can emit the same
    // point again after another session's insert.
    return createFlow(__db, false, arrayOf("gps_track_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfGpsTrackPointId: Int = getColumnIndexOrThrow(_stmt, "gpsTrackPointId")
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfRecordedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMillis")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfSpeedMetersPerSecond: Int = getColumnIndexOrThrow(_stmt, "speedMetersPerSecond")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _result: GpsTrackPointEntity?
        if (_stmt.step()) {
          val _tmpGpsTrackPointId: Long
          _tmpGpsTrackPointId = _stmt.getLong(_columnIndexOfGpsTrackPointId)
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpRecordedAtEpochMillis: Long
          _tmpRecordedAtEpochMillis = _stmt.getLong(_columnIndexOfRecordedAtEpochMillis)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpSpeedMetersPerSecond: Float?
          if (_stmt.isNull(_columnIndexOfSpeedMetersPerSecond)) {
            _tmpSpeedMetersPerSecond = null
          } else {
            _tmpSpeedMetersPerSecond = _stmt.getDouble(_columnIndexOfSpeedMetersPerSecond).toFloat()
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          _result = GpsTrackPointEntity(_tmpGpsTrackPointId,_tmpPatrolSessionId,_tmpRecordedAtEpochMillis,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpSpeedMetersPerSecond,_tmpProvider)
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
   * A one-shot version of observeLatestPointForSession with the same SQL, so the two give the same
   * answer for the same data.
   */
  public override suspend fun getLatestPointForSession(sessionId: Long): GpsTrackPointEntity? {
    val _sql: String = "SELECT * FROM gps_track_points WHERE patrolSessionId = ? ORDER BY recordedAtEpochMillis DESC, gpsTrackPointId DESC LIMIT 1"
    // The flags run this as a read-only query without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfGpsTrackPointId: Int = getColumnIndexOrThrow(_stmt, "gpsTrackPointId")
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfRecordedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMillis")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfSpeedMetersPerSecond: Int = getColumnIndexOrThrow(_stmt, "speedMetersPerSecond")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _result: GpsTrackPointEntity?
        if (_stmt.step()) {
          val _tmpGpsTrackPointId: Long
          _tmpGpsTrackPointId = _stmt.getLong(_columnIndexOfGpsTrackPointId)
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpRecordedAtEpochMillis: Long
          _tmpRecordedAtEpochMillis = _stmt.getLong(_columnIndexOfRecordedAtEpochMillis)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpSpeedMetersPerSecond: Float?
          if (_stmt.isNull(_columnIndexOfSpeedMetersPerSecond)) {
            _tmpSpeedMetersPerSecond = null
          } else {
            _tmpSpeedMetersPerSecond = _stmt.getDouble(_columnIndexOfSpeedMetersPerSecond).toFloat()
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          _result = GpsTrackPointEntity(_tmpGpsTrackPointId,_tmpPatrolSessionId,_tmpRecordedAtEpochMillis,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpSpeedMetersPerSecond,_tmpProvider)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps straight to a Long, Double, Float or String,
     * so no converter class is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
