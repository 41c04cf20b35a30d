package si.bellezo.patrola.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class NfcScanDao_Impl(
  __db: RoomDatabase,
) : NfcScanDao {
  private val db: RoomDatabase

  private val insertAdapterOfNfcScanEntity: EntityInsertAdapter<NfcScanEntity>
  init {
    this.db = __db
    this.insertAdapterOfNfcScanEntity = object : EntityInsertAdapter<NfcScanEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `nfc_scans` (`nfcScanId`,`patrolSessionId`,`checkpointId`,`scannedAtEpochMillis`,`tagUid`,`scanOrder`,`matchedExpectedCheckpoint`,`matchedExpectedOrder`,`gpsLatitude`,`gpsLongitude`,`gpsAccuracyMeters`,`distanceFromCheckpointMeters`,`allowedRadiusMeters`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NfcScanEntity) {
        statement.bindLong(1, entity.nfcScanId)
        statement.bindLong(2, entity.patrolSessionId)
        statement.bindLong(3, entity.checkpointId)
        statement.bindLong(4, entity.scannedAtEpochMillis)
        statement.bindText(5, entity.tagUid)
        statement.bindLong(6, entity.scanOrder.toLong())
        val _tmp: Int = if (entity.matchedExpectedCheckpoint) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.matchedExpectedOrder) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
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
        val _tmpGpsAccuracyMeters: Float? = entity.gpsAccuracyMeters
        if (_tmpGpsAccuracyMeters == null) {
          statement.bindNull(11)
        } else {
          statement.bindDouble(11, _tmpGpsAccuracyMeters.toDouble())
        }
        val _tmpDistanceFromCheckpointMeters: Double? = entity.distanceFromCheckpointMeters
        if (_tmpDistanceFromCheckpointMeters == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpDistanceFromCheckpointMeters)
        }
        val _tmpAllowedRadiusMeters: Double? = entity.allowedRadiusMeters
        if (_tmpAllowedRadiusMeters == null) {
          statement.bindNull(13)
        } else {
          statement.bindDouble(13, _tmpAllowedRadiusMeters)
        }
      }
    }
  }

  public override suspend fun insertScan(scan: NfcScanEntity): Long = performSuspending(db, false,
      true) { _connection ->
    val _result: Long = insertAdapterOfNfcScanEntity.insertAndReturnId(_connection, scan)
    _result
  }

  public override fun observeScansForSession(sessionId: Long): Flow<List<NfcScanEntity>> {
    val _sql: String = "SELECT * FROM nfc_scans WHERE patrolSessionId = ? ORDER BY scanOrder ASC"
    return createFlow(db, false, arrayOf("nfc_scans")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfNfcScanId: Int = getColumnIndexOrThrow(_stmt, "nfcScanId")
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfScannedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "scannedAtEpochMillis")
        val _columnIndexOfTagUid: Int = getColumnIndexOrThrow(_stmt, "tagUid")
        val _columnIndexOfScanOrder: Int = getColumnIndexOrThrow(_stmt, "scanOrder")
        val _columnIndexOfMatchedExpectedCheckpoint: Int = getColumnIndexOrThrow(_stmt, "matchedExpectedCheckpoint")
        val _columnIndexOfMatchedExpectedOrder: Int = getColumnIndexOrThrow(_stmt, "matchedExpectedOrder")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
        val _columnIndexOfDistanceFromCheckpointMeters: Int = getColumnIndexOrThrow(_stmt, "distanceFromCheckpointMeters")
        val _columnIndexOfAllowedRadiusMeters: Int = getColumnIndexOrThrow(_stmt, "allowedRadiusMeters")
        val _result: MutableList<NfcScanEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NfcScanEntity
          val _tmpNfcScanId: Long
          _tmpNfcScanId = _stmt.getLong(_columnIndexOfNfcScanId)
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpScannedAtEpochMillis: Long
          _tmpScannedAtEpochMillis = _stmt.getLong(_columnIndexOfScannedAtEpochMillis)
          val _tmpTagUid: String
          _tmpTagUid = _stmt.getText(_columnIndexOfTagUid)
          val _tmpScanOrder: Int
          _tmpScanOrder = _stmt.getLong(_columnIndexOfScanOrder).toInt()
          val _tmpMatchedExpectedCheckpoint: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMatchedExpectedCheckpoint).toInt()
          _tmpMatchedExpectedCheckpoint = _tmp != 0
          val _tmpMatchedExpectedOrder: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMatchedExpectedOrder).toInt()
          _tmpMatchedExpectedOrder = _tmp_1 != 0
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
          val _tmpDistanceFromCheckpointMeters: Double?
          if (_stmt.isNull(_columnIndexOfDistanceFromCheckpointMeters)) {
            _tmpDistanceFromCheckpointMeters = null
          } else {
            _tmpDistanceFromCheckpointMeters = _stmt.getDouble(_columnIndexOfDistanceFromCheckpointMeters)
          }
          val _tmpAllowedRadiusMeters: Double?
          if (_stmt.isNull(_columnIndexOfAllowedRadiusMeters)) {
            _tmpAllowedRadiusMeters = null
          } else {
            _tmpAllowedRadiusMeters = _stmt.getDouble(_columnIndexOfAllowedRadiusMeters)
          }
          _item =
              NfcScanEntity(_tmpNfcScanId,_tmpPatrolSessionId,_tmpCheckpointId,_tmpScannedAtEpochMillis,_tmpTagUid,_tmpScanOrder,_tmpMatchedExpectedCheckpoint,_tmpMatchedExpectedOrder,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpDistanceFromCheckpointMeters,_tmpAllowedRadiusMeters)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAllScans(): Flow<List<NfcScanEntity>> {
    val _sql: String = "SELECT * FROM nfc_scans ORDER BY patrolSessionId ASC, scanOrder ASC"
    return createFlow(db, false, arrayOf("nfc_scans")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfNfcScanId: Int = getColumnIndexOrThrow(_stmt, "nfcScanId")
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfScannedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "scannedAtEpochMillis")
        val _columnIndexOfTagUid: Int = getColumnIndexOrThrow(_stmt, "tagUid")
        val _columnIndexOfScanOrder: Int = getColumnIndexOrThrow(_stmt, "scanOrder")
        val _columnIndexOfMatchedExpectedCheckpoint: Int = getColumnIndexOrThrow(_stmt, "matchedExpectedCheckpoint")
        val _columnIndexOfMatchedExpectedOrder: Int = getColumnIndexOrThrow(_stmt, "matchedExpectedOrder")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
        val _columnIndexOfDistanceFromCheckpointMeters: Int = getColumnIndexOrThrow(_stmt, "distanceFromCheckpointMeters")
        val _columnIndexOfAllowedRadiusMeters: Int = getColumnIndexOrThrow(_stmt, "allowedRadiusMeters")
        val _result: MutableList<NfcScanEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NfcScanEntity
          val _tmpNfcScanId: Long
          _tmpNfcScanId = _stmt.getLong(_columnIndexOfNfcScanId)
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpScannedAtEpochMillis: Long
          _tmpScannedAtEpochMillis = _stmt.getLong(_columnIndexOfScannedAtEpochMillis)
          val _tmpTagUid: String
          _tmpTagUid = _stmt.getText(_columnIndexOfTagUid)
          val _tmpScanOrder: Int
          _tmpScanOrder = _stmt.getLong(_columnIndexOfScanOrder).toInt()
          val _tmpMatchedExpectedCheckpoint: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMatchedExpectedCheckpoint).toInt()
          _tmpMatchedExpectedCheckpoint = _tmp != 0
          val _tmpMatchedExpectedOrder: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMatchedExpectedOrder).toInt()
          _tmpMatchedExpectedOrder = _tmp_1 != 0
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
          val _tmpDistanceFromCheckpointMeters: Double?
          if (_stmt.isNull(_columnIndexOfDistanceFromCheckpointMeters)) {
            _tmpDistanceFromCheckpointMeters = null
          } else {
            _tmpDistanceFromCheckpointMeters = _stmt.getDouble(_columnIndexOfDistanceFromCheckpointMeters)
          }
          val _tmpAllowedRadiusMeters: Double?
          if (_stmt.isNull(_columnIndexOfAllowedRadiusMeters)) {
            _tmpAllowedRadiusMeters = null
          } else {
            _tmpAllowedRadiusMeters = _stmt.getDouble(_columnIndexOfAllowedRadiusMeters)
          }
          _item =
              NfcScanEntity(_tmpNfcScanId,_tmpPatrolSessionId,_tmpCheckpointId,_tmpScannedAtEpochMillis,_tmpTagUid,_tmpScanOrder,_tmpMatchedExpectedCheckpoint,_tmpMatchedExpectedOrder,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpDistanceFromCheckpointMeters,_tmpAllowedRadiusMeters)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getScanCountForSession(sessionId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM nfc_scans WHERE patrolSessionId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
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

  public override suspend fun getScansForSession(sessionId: Long): List<NfcScanEntity> {
    val _sql: String = "SELECT * FROM nfc_scans WHERE patrolSessionId = ? ORDER BY scanOrder ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfNfcScanId: Int = getColumnIndexOrThrow(_stmt, "nfcScanId")
        val _columnIndexOfPatrolSessionId: Int = getColumnIndexOrThrow(_stmt, "patrolSessionId")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfScannedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "scannedAtEpochMillis")
        val _columnIndexOfTagUid: Int = getColumnIndexOrThrow(_stmt, "tagUid")
        val _columnIndexOfScanOrder: Int = getColumnIndexOrThrow(_stmt, "scanOrder")
        val _columnIndexOfMatchedExpectedCheckpoint: Int = getColumnIndexOrThrow(_stmt, "matchedExpectedCheckpoint")
        val _columnIndexOfMatchedExpectedOrder: Int = getColumnIndexOrThrow(_stmt, "matchedExpectedOrder")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
        val _columnIndexOfDistanceFromCheckpointMeters: Int = getColumnIndexOrThrow(_stmt, "distanceFromCheckpointMeters")
        val _columnIndexOfAllowedRadiusMeters: Int = getColumnIndexOrThrow(_stmt, "allowedRadiusMeters")
        val _result: MutableList<NfcScanEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NfcScanEntity
          val _tmpNfcScanId: Long
          _tmpNfcScanId = _stmt.getLong(_columnIndexOfNfcScanId)
          val _tmpPatrolSessionId: Long
          _tmpPatrolSessionId = _stmt.getLong(_columnIndexOfPatrolSessionId)
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpScannedAtEpochMillis: Long
          _tmpScannedAtEpochMillis = _stmt.getLong(_columnIndexOfScannedAtEpochMillis)
          val _tmpTagUid: String
          _tmpTagUid = _stmt.getText(_columnIndexOfTagUid)
          val _tmpScanOrder: Int
          _tmpScanOrder = _stmt.getLong(_columnIndexOfScanOrder).toInt()
          val _tmpMatchedExpectedCheckpoint: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMatchedExpectedCheckpoint).toInt()
          _tmpMatchedExpectedCheckpoint = _tmp != 0
          val _tmpMatchedExpectedOrder: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMatchedExpectedOrder).toInt()
          _tmpMatchedExpectedOrder = _tmp_1 != 0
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
          val _tmpDistanceFromCheckpointMeters: Double?
          if (_stmt.isNull(_columnIndexOfDistanceFromCheckpointMeters)) {
            _tmpDistanceFromCheckpointMeters = null
          } else {
            _tmpDistanceFromCheckpointMeters = _stmt.getDouble(_columnIndexOfDistanceFromCheckpointMeters)
          }
          val _tmpAllowedRadiusMeters: Double?
          if (_stmt.isNull(_columnIndexOfAllowedRadiusMeters)) {
            _tmpAllowedRadiusMeters = null
          } else {
            _tmpAllowedRadiusMeters = _stmt.getDouble(_columnIndexOfAllowedRadiusMeters)
          }
          _item =
              NfcScanEntity(_tmpNfcScanId,_tmpPatrolSessionId,_tmpCheckpointId,_tmpScannedAtEpochMillis,_tmpTagUid,_tmpScanOrder,_tmpMatchedExpectedCheckpoint,_tmpMatchedExpectedOrder,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpDistanceFromCheckpointMeters,_tmpAllowedRadiusMeters)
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
