package si.bellezo.patrola.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CheckpointDao_Impl(
  __db: RoomDatabase,
) : CheckpointDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCheckpointEntity: EntityInsertAdapter<CheckpointEntity>

  private val __updateAdapterOfCheckpointEntity: EntityDeleteOrUpdateAdapter<CheckpointEntity>

  private val __patrolTypeConverters: PatrolTypeConverters = PatrolTypeConverters()
  init {
    this.__db = __db
    this.__insertAdapterOfCheckpointEntity = object : EntityInsertAdapter<CheckpointEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `checkpoints` (`capturedGpsLatitude`,`capturedGpsLongitude`,`capturedGpsAccuracyMeters`,`positionCorrectedAtEpochMillis`,`checkpointId`,`name`,`tagUid`,`locationLabel`,`placementType`,`floorNumber`,`description`,`assignedUserId`,`gpsLatitude`,`gpsLongitude`,`gpsAccuracyMeters`,`mandatory`,`broken`,`syncStatus`,`confirmedOnWeb`,`damageProposed`,`missingProposed`,`replacesTagUid`,`isActive`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CheckpointEntity) {
        val _tmpCapturedGpsLatitude: Double? = entity.capturedGpsLatitude
        if (_tmpCapturedGpsLatitude == null) {
          statement.bindNull(1)
        } else {
          statement.bindDouble(1, _tmpCapturedGpsLatitude)
        }
        val _tmpCapturedGpsLongitude: Double? = entity.capturedGpsLongitude
        if (_tmpCapturedGpsLongitude == null) {
          statement.bindNull(2)
        } else {
          statement.bindDouble(2, _tmpCapturedGpsLongitude)
        }
        val _tmpCapturedGpsAccuracyMeters: Float? = entity.capturedGpsAccuracyMeters
        if (_tmpCapturedGpsAccuracyMeters == null) {
          statement.bindNull(3)
        } else {
          statement.bindDouble(3, _tmpCapturedGpsAccuracyMeters.toDouble())
        }
        val _tmpPositionCorrectedAtEpochMillis: Long? = entity.positionCorrectedAtEpochMillis
        if (_tmpPositionCorrectedAtEpochMillis == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpPositionCorrectedAtEpochMillis)
        }
        statement.bindLong(5, entity.checkpointId)
        statement.bindText(6, entity.name)
        statement.bindText(7, entity.tagUid)
        statement.bindText(8, entity.locationLabel)
        val _tmp: String = this@CheckpointDao_Impl.__patrolTypeConverters.fromNfcPlacementType(entity.placementType)
        statement.bindText(9, _tmp)
        val _tmpFloorNumber: String? = entity.floorNumber
        if (_tmpFloorNumber == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFloorNumber)
        }
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpDescription)
        }
        val _tmpAssignedUserId: Long? = entity.assignedUserId
        if (_tmpAssignedUserId == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpAssignedUserId)
        }
        val _tmpGpsLatitude: Double? = entity.gpsLatitude
        if (_tmpGpsLatitude == null) {
          statement.bindNull(13)
        } else {
          statement.bindDouble(13, _tmpGpsLatitude)
        }
        val _tmpGpsLongitude: Double? = entity.gpsLongitude
        if (_tmpGpsLongitude == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpGpsLongitude)
        }
        val _tmpGpsAccuracyMeters: Float? = entity.gpsAccuracyMeters
        if (_tmpGpsAccuracyMeters == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpGpsAccuracyMeters.toDouble())
        }
        val _tmp_1: Int = if (entity.mandatory) 1 else 0
        statement.bindLong(16, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.broken) 1 else 0
        statement.bindLong(17, _tmp_2.toLong())
        statement.bindText(18, entity.syncStatus)
        val _tmp_3: Int = if (entity.confirmedOnWeb) 1 else 0
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.damageProposed) 1 else 0
        statement.bindLong(20, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.missingProposed) 1 else 0
        statement.bindLong(21, _tmp_5.toLong())
        val _tmpReplacesTagUid: String? = entity.replacesTagUid
        if (_tmpReplacesTagUid == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpReplacesTagUid)
        }
        val _tmp_6: Int = if (entity.isActive) 1 else 0
        statement.bindLong(23, _tmp_6.toLong())
        statement.bindLong(24, entity.createdAtEpochMillis)
        statement.bindLong(25, entity.updatedAtEpochMillis)
      }
    }
    this.__updateAdapterOfCheckpointEntity = object : EntityDeleteOrUpdateAdapter<CheckpointEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `checkpoints` SET `capturedGpsLatitude` = ?,`capturedGpsLongitude` = ?,`capturedGpsAccuracyMeters` = ?,`positionCorrectedAtEpochMillis` = ?,`checkpointId` = ?,`name` = ?,`tagUid` = ?,`locationLabel` = ?,`placementType` = ?,`floorNumber` = ?,`description` = ?,`assignedUserId` = ?,`gpsLatitude` = ?,`gpsLongitude` = ?,`gpsAccuracyMeters` = ?,`mandatory` = ?,`broken` = ?,`syncStatus` = ?,`confirmedOnWeb` = ?,`damageProposed` = ?,`missingProposed` = ?,`replacesTagUid` = ?,`isActive` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ? WHERE `checkpointId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CheckpointEntity) {
        val _tmpCapturedGpsLatitude: Double? = entity.capturedGpsLatitude
        if (_tmpCapturedGpsLatitude == null) {
          statement.bindNull(1)
        } else {
          statement.bindDouble(1, _tmpCapturedGpsLatitude)
        }
        val _tmpCapturedGpsLongitude: Double? = entity.capturedGpsLongitude
        if (_tmpCapturedGpsLongitude == null) {
          statement.bindNull(2)
        } else {
          statement.bindDouble(2, _tmpCapturedGpsLongitude)
        }
        val _tmpCapturedGpsAccuracyMeters: Float? = entity.capturedGpsAccuracyMeters
        if (_tmpCapturedGpsAccuracyMeters == null) {
          statement.bindNull(3)
        } else {
          statement.bindDouble(3, _tmpCapturedGpsAccuracyMeters.toDouble())
        }
        val _tmpPositionCorrectedAtEpochMillis: Long? = entity.positionCorrectedAtEpochMillis
        if (_tmpPositionCorrectedAtEpochMillis == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpPositionCorrectedAtEpochMillis)
        }
        statement.bindLong(5, entity.checkpointId)
        statement.bindText(6, entity.name)
        statement.bindText(7, entity.tagUid)
        statement.bindText(8, entity.locationLabel)
        val _tmp: String = this@CheckpointDao_Impl.__patrolTypeConverters.fromNfcPlacementType(entity.placementType)
        statement.bindText(9, _tmp)
        val _tmpFloorNumber: String? = entity.floorNumber
        if (_tmpFloorNumber == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFloorNumber)
        }
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpDescription)
        }
        val _tmpAssignedUserId: Long? = entity.assignedUserId
        if (_tmpAssignedUserId == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpAssignedUserId)
        }
        val _tmpGpsLatitude: Double? = entity.gpsLatitude
        if (_tmpGpsLatitude == null) {
          statement.bindNull(13)
        } else {
          statement.bindDouble(13, _tmpGpsLatitude)
        }
        val _tmpGpsLongitude: Double? = entity.gpsLongitude
        if (_tmpGpsLongitude == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpGpsLongitude)
        }
        val _tmpGpsAccuracyMeters: Float? = entity.gpsAccuracyMeters
        if (_tmpGpsAccuracyMeters == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpGpsAccuracyMeters.toDouble())
        }
        val _tmp_1: Int = if (entity.mandatory) 1 else 0
        statement.bindLong(16, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.broken) 1 else 0
        statement.bindLong(17, _tmp_2.toLong())
        statement.bindText(18, entity.syncStatus)
        val _tmp_3: Int = if (entity.confirmedOnWeb) 1 else 0
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.damageProposed) 1 else 0
        statement.bindLong(20, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.missingProposed) 1 else 0
        statement.bindLong(21, _tmp_5.toLong())
        val _tmpReplacesTagUid: String? = entity.replacesTagUid
        if (_tmpReplacesTagUid == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpReplacesTagUid)
        }
        val _tmp_6: Int = if (entity.isActive) 1 else 0
        statement.bindLong(23, _tmp_6.toLong())
        statement.bindLong(24, entity.createdAtEpochMillis)
        statement.bindLong(25, entity.updatedAtEpochMillis)
        statement.bindLong(26, entity.checkpointId)
      }
    }
  }

  public override suspend fun insertCheckpoint(checkpoint: CheckpointEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCheckpointEntity.insertAndReturnId(_connection, checkpoint)
  }

  public override suspend fun insertCheckpoints(checkpoints: List<CheckpointEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCheckpointEntity.insertAndReturnIdsList(_connection, checkpoints)
  }

  public override suspend fun updateCheckpoint(checkpoint: CheckpointEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCheckpointEntity.handle(_connection, checkpoint)
  }

  public override fun observeActiveCheckpoints(): Flow<List<CheckpointEntity>> {
    val _sql: String = "SELECT * FROM checkpoints WHERE isActive = 1 ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("checkpoints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCapturedGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLatitude")
        val _columnIndexOfCapturedGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLongitude")
        val _columnIndexOfCapturedGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "capturedGpsAccuracyMeters")
        val _columnIndexOfPositionCorrectedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "positionCorrectedAtEpochMillis")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTagUid: Int = getColumnIndexOrThrow(_stmt, "tagUid")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "locationLabel")
        val _columnIndexOfPlacementType: Int = getColumnIndexOrThrow(_stmt, "placementType")
        val _columnIndexOfFloorNumber: Int = getColumnIndexOrThrow(_stmt, "floorNumber")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAssignedUserId: Int = getColumnIndexOrThrow(_stmt, "assignedUserId")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfBroken: Int = getColumnIndexOrThrow(_stmt, "broken")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfConfirmedOnWeb: Int = getColumnIndexOrThrow(_stmt, "confirmedOnWeb")
        val _columnIndexOfDamageProposed: Int = getColumnIndexOrThrow(_stmt, "damageProposed")
        val _columnIndexOfMissingProposed: Int = getColumnIndexOrThrow(_stmt, "missingProposed")
        val _columnIndexOfReplacesTagUid: Int = getColumnIndexOrThrow(_stmt, "replacesTagUid")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<CheckpointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CheckpointEntity
          val _tmpCapturedGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLatitude)) {
            _tmpCapturedGpsLatitude = null
          } else {
            _tmpCapturedGpsLatitude = _stmt.getDouble(_columnIndexOfCapturedGpsLatitude)
          }
          val _tmpCapturedGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLongitude)) {
            _tmpCapturedGpsLongitude = null
          } else {
            _tmpCapturedGpsLongitude = _stmt.getDouble(_columnIndexOfCapturedGpsLongitude)
          }
          val _tmpCapturedGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfCapturedGpsAccuracyMeters)) {
            _tmpCapturedGpsAccuracyMeters = null
          } else {
            _tmpCapturedGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfCapturedGpsAccuracyMeters).toFloat()
          }
          val _tmpPositionCorrectedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfPositionCorrectedAtEpochMillis)) {
            _tmpPositionCorrectedAtEpochMillis = null
          } else {
            _tmpPositionCorrectedAtEpochMillis = _stmt.getLong(_columnIndexOfPositionCorrectedAtEpochMillis)
          }
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTagUid: String
          _tmpTagUid = _stmt.getText(_columnIndexOfTagUid)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpPlacementType: NfcPlacementType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPlacementType)
          _tmpPlacementType = this@CheckpointDao_Impl.__patrolTypeConverters.toNfcPlacementType(_tmp)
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
          val _tmpAssignedUserId: Long?
          if (_stmt.isNull(_columnIndexOfAssignedUserId)) {
            _tmpAssignedUserId = null
          } else {
            _tmpAssignedUserId = _stmt.getLong(_columnIndexOfAssignedUserId)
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
          _tmp_2 = _stmt.getLong(_columnIndexOfBroken).toInt()
          _tmpBroken = _tmp_2 != 0
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConfirmedOnWeb: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfConfirmedOnWeb).toInt()
          _tmpConfirmedOnWeb = _tmp_3 != 0
          val _tmpDamageProposed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfDamageProposed).toInt()
          _tmpDamageProposed = _tmp_4 != 0
          val _tmpMissingProposed: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfMissingProposed).toInt()
          _tmpMissingProposed = _tmp_5 != 0
          val _tmpReplacesTagUid: String?
          if (_stmt.isNull(_columnIndexOfReplacesTagUid)) {
            _tmpReplacesTagUid = null
          } else {
            _tmpReplacesTagUid = _stmt.getText(_columnIndexOfReplacesTagUid)
          }
          val _tmpIsActive: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_6 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = CheckpointEntity(_tmpCapturedGpsLatitude,_tmpCapturedGpsLongitude,_tmpCapturedGpsAccuracyMeters,_tmpPositionCorrectedAtEpochMillis,_tmpCheckpointId,_tmpName,_tmpTagUid,_tmpLocationLabel,_tmpPlacementType,_tmpFloorNumber,_tmpDescription,_tmpAssignedUserId,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpMandatory,_tmpBroken,_tmpSyncStatus,_tmpConfirmedOnWeb,_tmpDamageProposed,_tmpMissingProposed,_tmpReplacesTagUid,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeOrderedCheckpointDetails(): Flow<List<OrderedCheckpointDetails>> {
    val _sql: String = """
        |
        |        SELECT c.checkpointId, c.name, c.tagUid, c.locationLabel, c.placementType, c.floorNumber,
        |            c.description, c.assignedUserId, c.gpsLatitude, c.gpsLongitude, c.gpsAccuracyMeters, c.mandatory, c.broken, c.syncStatus, c.confirmedOnWeb, c.damageProposed, MIN(sc.requiredOrder) AS requiredOrder
        |        FROM checkpoints c
        |        LEFT JOIN schedule_checkpoints sc ON sc.checkpointId = c.checkpointId
        |        WHERE c.isActive = 1
        |        GROUP BY c.checkpointId, c.name, c.tagUid, c.locationLabel, c.placementType, c.floorNumber, c.description, c.assignedUserId, c.gpsLatitude, c.gpsLongitude, c.gpsAccuracyMeters, c.mandatory, c.broken, c.syncStatus, c.confirmedOnWeb, c.damageProposed
        |        ORDER BY COALESCE(MIN(sc.requiredOrder), 9999), c.name ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("checkpoints", "schedule_checkpoints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCheckpointId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfTagUid: Int = 2
        val _columnIndexOfLocationLabel: Int = 3
        val _columnIndexOfPlacementType: Int = 4
        val _columnIndexOfFloorNumber: Int = 5
        val _columnIndexOfDescription: Int = 6
        val _columnIndexOfAssignedUserId: Int = 7
        val _columnIndexOfGpsLatitude: Int = 8
        val _columnIndexOfGpsLongitude: Int = 9
        val _columnIndexOfGpsAccuracyMeters: Int = 10
        val _columnIndexOfMandatory: Int = 11
        val _columnIndexOfBroken: Int = 12
        val _columnIndexOfSyncStatus: Int = 13
        val _columnIndexOfConfirmedOnWeb: Int = 14
        val _columnIndexOfDamageProposed: Int = 15
        val _columnIndexOfRequiredOrder: Int = 16
        val _result: MutableList<OrderedCheckpointDetails> = mutableListOf()
        while (_stmt.step()) {
          val _item: OrderedCheckpointDetails
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTagUid: String
          _tmpTagUid = _stmt.getText(_columnIndexOfTagUid)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpPlacementType: NfcPlacementType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPlacementType)
          _tmpPlacementType = this@CheckpointDao_Impl.__patrolTypeConverters.toNfcPlacementType(_tmp)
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
          val _tmpAssignedUserId: Long?
          if (_stmt.isNull(_columnIndexOfAssignedUserId)) {
            _tmpAssignedUserId = null
          } else {
            _tmpAssignedUserId = _stmt.getLong(_columnIndexOfAssignedUserId)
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
          _tmp_2 = _stmt.getLong(_columnIndexOfBroken).toInt()
          _tmpBroken = _tmp_2 != 0
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConfirmedOnWeb: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfConfirmedOnWeb).toInt()
          _tmpConfirmedOnWeb = _tmp_3 != 0
          val _tmpDamageProposed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfDamageProposed).toInt()
          _tmpDamageProposed = _tmp_4 != 0
          val _tmpRequiredOrder: Int?
          if (_stmt.isNull(_columnIndexOfRequiredOrder)) {
            _tmpRequiredOrder = null
          } else {
            _tmpRequiredOrder = _stmt.getLong(_columnIndexOfRequiredOrder).toInt()
          }
          _item =
              OrderedCheckpointDetails(_tmpCheckpointId,_tmpName,_tmpTagUid,_tmpLocationLabel,_tmpPlacementType,_tmpFloorNumber,_tmpDescription,_tmpAssignedUserId,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpMandatory,_tmpBroken,_tmpSyncStatus,_tmpRequiredOrder,_tmpConfirmedOnWeb,_tmpDamageProposed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCheckpointByTagUid(normalizedTagUid: String): CheckpointEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM checkpoints
        |        WHERE UPPER(REPLACE(REPLACE(REPLACE(tagUid, ':', ''), '-', ''), ' ', '')) = ?
        |            AND isActive = 1
        |            AND broken = 0
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, normalizedTagUid)
        val _columnIndexOfCapturedGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLatitude")
        val _columnIndexOfCapturedGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLongitude")
        val _columnIndexOfCapturedGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "capturedGpsAccuracyMeters")
        val _columnIndexOfPositionCorrectedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "positionCorrectedAtEpochMillis")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTagUid: Int = getColumnIndexOrThrow(_stmt, "tagUid")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "locationLabel")
        val _columnIndexOfPlacementType: Int = getColumnIndexOrThrow(_stmt, "placementType")
        val _columnIndexOfFloorNumber: Int = getColumnIndexOrThrow(_stmt, "floorNumber")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAssignedUserId: Int = getColumnIndexOrThrow(_stmt, "assignedUserId")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfBroken: Int = getColumnIndexOrThrow(_stmt, "broken")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfConfirmedOnWeb: Int = getColumnIndexOrThrow(_stmt, "confirmedOnWeb")
        val _columnIndexOfDamageProposed: Int = getColumnIndexOrThrow(_stmt, "damageProposed")
        val _columnIndexOfMissingProposed: Int = getColumnIndexOrThrow(_stmt, "missingProposed")
        val _columnIndexOfReplacesTagUid: Int = getColumnIndexOrThrow(_stmt, "replacesTagUid")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: CheckpointEntity?
        if (_stmt.step()) {
          val _tmpCapturedGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLatitude)) {
            _tmpCapturedGpsLatitude = null
          } else {
            _tmpCapturedGpsLatitude = _stmt.getDouble(_columnIndexOfCapturedGpsLatitude)
          }
          val _tmpCapturedGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLongitude)) {
            _tmpCapturedGpsLongitude = null
          } else {
            _tmpCapturedGpsLongitude = _stmt.getDouble(_columnIndexOfCapturedGpsLongitude)
          }
          val _tmpCapturedGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfCapturedGpsAccuracyMeters)) {
            _tmpCapturedGpsAccuracyMeters = null
          } else {
            _tmpCapturedGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfCapturedGpsAccuracyMeters).toFloat()
          }
          val _tmpPositionCorrectedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfPositionCorrectedAtEpochMillis)) {
            _tmpPositionCorrectedAtEpochMillis = null
          } else {
            _tmpPositionCorrectedAtEpochMillis = _stmt.getLong(_columnIndexOfPositionCorrectedAtEpochMillis)
          }
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTagUid: String
          _tmpTagUid = _stmt.getText(_columnIndexOfTagUid)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpPlacementType: NfcPlacementType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPlacementType)
          _tmpPlacementType = this@CheckpointDao_Impl.__patrolTypeConverters.toNfcPlacementType(_tmp)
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
          val _tmpAssignedUserId: Long?
          if (_stmt.isNull(_columnIndexOfAssignedUserId)) {
            _tmpAssignedUserId = null
          } else {
            _tmpAssignedUserId = _stmt.getLong(_columnIndexOfAssignedUserId)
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
          _tmp_2 = _stmt.getLong(_columnIndexOfBroken).toInt()
          _tmpBroken = _tmp_2 != 0
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConfirmedOnWeb: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfConfirmedOnWeb).toInt()
          _tmpConfirmedOnWeb = _tmp_3 != 0
          val _tmpDamageProposed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfDamageProposed).toInt()
          _tmpDamageProposed = _tmp_4 != 0
          val _tmpMissingProposed: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfMissingProposed).toInt()
          _tmpMissingProposed = _tmp_5 != 0
          val _tmpReplacesTagUid: String?
          if (_stmt.isNull(_columnIndexOfReplacesTagUid)) {
            _tmpReplacesTagUid = null
          } else {
            _tmpReplacesTagUid = _stmt.getText(_columnIndexOfReplacesTagUid)
          }
          val _tmpIsActive: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_6 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = CheckpointEntity(_tmpCapturedGpsLatitude,_tmpCapturedGpsLongitude,_tmpCapturedGpsAccuracyMeters,_tmpPositionCorrectedAtEpochMillis,_tmpCheckpointId,_tmpName,_tmpTagUid,_tmpLocationLabel,_tmpPlacementType,_tmpFloorNumber,_tmpDescription,_tmpAssignedUserId,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpMandatory,_tmpBroken,_tmpSyncStatus,_tmpConfirmedOnWeb,_tmpDamageProposed,_tmpMissingProposed,_tmpReplacesTagUid,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getActiveCheckpointByTagUid(normalizedTagUid: String): CheckpointEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM checkpoints
        |        WHERE UPPER(REPLACE(REPLACE(REPLACE(tagUid, ':', ''), '-', ''), ' ', '')) = ?
        |            AND isActive = 1
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, normalizedTagUid)
        val _columnIndexOfCapturedGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLatitude")
        val _columnIndexOfCapturedGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLongitude")
        val _columnIndexOfCapturedGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "capturedGpsAccuracyMeters")
        val _columnIndexOfPositionCorrectedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "positionCorrectedAtEpochMillis")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTagUid: Int = getColumnIndexOrThrow(_stmt, "tagUid")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "locationLabel")
        val _columnIndexOfPlacementType: Int = getColumnIndexOrThrow(_stmt, "placementType")
        val _columnIndexOfFloorNumber: Int = getColumnIndexOrThrow(_stmt, "floorNumber")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAssignedUserId: Int = getColumnIndexOrThrow(_stmt, "assignedUserId")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfBroken: Int = getColumnIndexOrThrow(_stmt, "broken")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfConfirmedOnWeb: Int = getColumnIndexOrThrow(_stmt, "confirmedOnWeb")
        val _columnIndexOfDamageProposed: Int = getColumnIndexOrThrow(_stmt, "damageProposed")
        val _columnIndexOfMissingProposed: Int = getColumnIndexOrThrow(_stmt, "missingProposed")
        val _columnIndexOfReplacesTagUid: Int = getColumnIndexOrThrow(_stmt, "replacesTagUid")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: CheckpointEntity?
        if (_stmt.step()) {
          val _tmpCapturedGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLatitude)) {
            _tmpCapturedGpsLatitude = null
          } else {
            _tmpCapturedGpsLatitude = _stmt.getDouble(_columnIndexOfCapturedGpsLatitude)
          }
          val _tmpCapturedGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLongitude)) {
            _tmpCapturedGpsLongitude = null
          } else {
            _tmpCapturedGpsLongitude = _stmt.getDouble(_columnIndexOfCapturedGpsLongitude)
          }
          val _tmpCapturedGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfCapturedGpsAccuracyMeters)) {
            _tmpCapturedGpsAccuracyMeters = null
          } else {
            _tmpCapturedGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfCapturedGpsAccuracyMeters).toFloat()
          }
          val _tmpPositionCorrectedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfPositionCorrectedAtEpochMillis)) {
            _tmpPositionCorrectedAtEpochMillis = null
          } else {
            _tmpPositionCorrectedAtEpochMillis = _stmt.getLong(_columnIndexOfPositionCorrectedAtEpochMillis)
          }
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTagUid: String
          _tmpTagUid = _stmt.getText(_columnIndexOfTagUid)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpPlacementType: NfcPlacementType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPlacementType)
          _tmpPlacementType = this@CheckpointDao_Impl.__patrolTypeConverters.toNfcPlacementType(_tmp)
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
          val _tmpAssignedUserId: Long?
          if (_stmt.isNull(_columnIndexOfAssignedUserId)) {
            _tmpAssignedUserId = null
          } else {
            _tmpAssignedUserId = _stmt.getLong(_columnIndexOfAssignedUserId)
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
          _tmp_2 = _stmt.getLong(_columnIndexOfBroken).toInt()
          _tmpBroken = _tmp_2 != 0
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConfirmedOnWeb: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfConfirmedOnWeb).toInt()
          _tmpConfirmedOnWeb = _tmp_3 != 0
          val _tmpDamageProposed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfDamageProposed).toInt()
          _tmpDamageProposed = _tmp_4 != 0
          val _tmpMissingProposed: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfMissingProposed).toInt()
          _tmpMissingProposed = _tmp_5 != 0
          val _tmpReplacesTagUid: String?
          if (_stmt.isNull(_columnIndexOfReplacesTagUid)) {
            _tmpReplacesTagUid = null
          } else {
            _tmpReplacesTagUid = _stmt.getText(_columnIndexOfReplacesTagUid)
          }
          val _tmpIsActive: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_6 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = CheckpointEntity(_tmpCapturedGpsLatitude,_tmpCapturedGpsLongitude,_tmpCapturedGpsAccuracyMeters,_tmpPositionCorrectedAtEpochMillis,_tmpCheckpointId,_tmpName,_tmpTagUid,_tmpLocationLabel,_tmpPlacementType,_tmpFloorNumber,_tmpDescription,_tmpAssignedUserId,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpMandatory,_tmpBroken,_tmpSyncStatus,_tmpConfirmedOnWeb,_tmpDamageProposed,_tmpMissingProposed,_tmpReplacesTagUid,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAnyCheckpointByTagUid(normalizedTagUid: String): CheckpointEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM checkpoints
        |        WHERE UPPER(REPLACE(REPLACE(REPLACE(tagUid, ':', ''), '-', ''), ' ', '')) = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, normalizedTagUid)
        val _columnIndexOfCapturedGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLatitude")
        val _columnIndexOfCapturedGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLongitude")
        val _columnIndexOfCapturedGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "capturedGpsAccuracyMeters")
        val _columnIndexOfPositionCorrectedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "positionCorrectedAtEpochMillis")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTagUid: Int = getColumnIndexOrThrow(_stmt, "tagUid")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "locationLabel")
        val _columnIndexOfPlacementType: Int = getColumnIndexOrThrow(_stmt, "placementType")
        val _columnIndexOfFloorNumber: Int = getColumnIndexOrThrow(_stmt, "floorNumber")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAssignedUserId: Int = getColumnIndexOrThrow(_stmt, "assignedUserId")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfBroken: Int = getColumnIndexOrThrow(_stmt, "broken")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfConfirmedOnWeb: Int = getColumnIndexOrThrow(_stmt, "confirmedOnWeb")
        val _columnIndexOfDamageProposed: Int = getColumnIndexOrThrow(_stmt, "damageProposed")
        val _columnIndexOfMissingProposed: Int = getColumnIndexOrThrow(_stmt, "missingProposed")
        val _columnIndexOfReplacesTagUid: Int = getColumnIndexOrThrow(_stmt, "replacesTagUid")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: CheckpointEntity?
        if (_stmt.step()) {
          val _tmpCapturedGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLatitude)) {
            _tmpCapturedGpsLatitude = null
          } else {
            _tmpCapturedGpsLatitude = _stmt.getDouble(_columnIndexOfCapturedGpsLatitude)
          }
          val _tmpCapturedGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLongitude)) {
            _tmpCapturedGpsLongitude = null
          } else {
            _tmpCapturedGpsLongitude = _stmt.getDouble(_columnIndexOfCapturedGpsLongitude)
          }
          val _tmpCapturedGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfCapturedGpsAccuracyMeters)) {
            _tmpCapturedGpsAccuracyMeters = null
          } else {
            _tmpCapturedGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfCapturedGpsAccuracyMeters).toFloat()
          }
          val _tmpPositionCorrectedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfPositionCorrectedAtEpochMillis)) {
            _tmpPositionCorrectedAtEpochMillis = null
          } else {
            _tmpPositionCorrectedAtEpochMillis = _stmt.getLong(_columnIndexOfPositionCorrectedAtEpochMillis)
          }
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTagUid: String
          _tmpTagUid = _stmt.getText(_columnIndexOfTagUid)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpPlacementType: NfcPlacementType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPlacementType)
          _tmpPlacementType = this@CheckpointDao_Impl.__patrolTypeConverters.toNfcPlacementType(_tmp)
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
          val _tmpAssignedUserId: Long?
          if (_stmt.isNull(_columnIndexOfAssignedUserId)) {
            _tmpAssignedUserId = null
          } else {
            _tmpAssignedUserId = _stmt.getLong(_columnIndexOfAssignedUserId)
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
          _tmp_2 = _stmt.getLong(_columnIndexOfBroken).toInt()
          _tmpBroken = _tmp_2 != 0
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConfirmedOnWeb: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfConfirmedOnWeb).toInt()
          _tmpConfirmedOnWeb = _tmp_3 != 0
          val _tmpDamageProposed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfDamageProposed).toInt()
          _tmpDamageProposed = _tmp_4 != 0
          val _tmpMissingProposed: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfMissingProposed).toInt()
          _tmpMissingProposed = _tmp_5 != 0
          val _tmpReplacesTagUid: String?
          if (_stmt.isNull(_columnIndexOfReplacesTagUid)) {
            _tmpReplacesTagUid = null
          } else {
            _tmpReplacesTagUid = _stmt.getText(_columnIndexOfReplacesTagUid)
          }
          val _tmpIsActive: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_6 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = CheckpointEntity(_tmpCapturedGpsLatitude,_tmpCapturedGpsLongitude,_tmpCapturedGpsAccuracyMeters,_tmpPositionCorrectedAtEpochMillis,_tmpCheckpointId,_tmpName,_tmpTagUid,_tmpLocationLabel,_tmpPlacementType,_tmpFloorNumber,_tmpDescription,_tmpAssignedUserId,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpMandatory,_tmpBroken,_tmpSyncStatus,_tmpConfirmedOnWeb,_tmpDamageProposed,_tmpMissingProposed,_tmpReplacesTagUid,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCheckpointById(checkpointId: Long): CheckpointEntity? {
    val _sql: String = "SELECT * FROM checkpoints WHERE checkpointId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, checkpointId)
        val _columnIndexOfCapturedGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLatitude")
        val _columnIndexOfCapturedGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLongitude")
        val _columnIndexOfCapturedGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "capturedGpsAccuracyMeters")
        val _columnIndexOfPositionCorrectedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "positionCorrectedAtEpochMillis")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTagUid: Int = getColumnIndexOrThrow(_stmt, "tagUid")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "locationLabel")
        val _columnIndexOfPlacementType: Int = getColumnIndexOrThrow(_stmt, "placementType")
        val _columnIndexOfFloorNumber: Int = getColumnIndexOrThrow(_stmt, "floorNumber")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAssignedUserId: Int = getColumnIndexOrThrow(_stmt, "assignedUserId")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfBroken: Int = getColumnIndexOrThrow(_stmt, "broken")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfConfirmedOnWeb: Int = getColumnIndexOrThrow(_stmt, "confirmedOnWeb")
        val _columnIndexOfDamageProposed: Int = getColumnIndexOrThrow(_stmt, "damageProposed")
        val _columnIndexOfMissingProposed: Int = getColumnIndexOrThrow(_stmt, "missingProposed")
        val _columnIndexOfReplacesTagUid: Int = getColumnIndexOrThrow(_stmt, "replacesTagUid")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: CheckpointEntity?
        if (_stmt.step()) {
          val _tmpCapturedGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLatitude)) {
            _tmpCapturedGpsLatitude = null
          } else {
            _tmpCapturedGpsLatitude = _stmt.getDouble(_columnIndexOfCapturedGpsLatitude)
          }
          val _tmpCapturedGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLongitude)) {
            _tmpCapturedGpsLongitude = null
          } else {
            _tmpCapturedGpsLongitude = _stmt.getDouble(_columnIndexOfCapturedGpsLongitude)
          }
          val _tmpCapturedGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfCapturedGpsAccuracyMeters)) {
            _tmpCapturedGpsAccuracyMeters = null
          } else {
            _tmpCapturedGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfCapturedGpsAccuracyMeters).toFloat()
          }
          val _tmpPositionCorrectedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfPositionCorrectedAtEpochMillis)) {
            _tmpPositionCorrectedAtEpochMillis = null
          } else {
            _tmpPositionCorrectedAtEpochMillis = _stmt.getLong(_columnIndexOfPositionCorrectedAtEpochMillis)
          }
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTagUid: String
          _tmpTagUid = _stmt.getText(_columnIndexOfTagUid)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpPlacementType: NfcPlacementType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPlacementType)
          _tmpPlacementType = this@CheckpointDao_Impl.__patrolTypeConverters.toNfcPlacementType(_tmp)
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
          val _tmpAssignedUserId: Long?
          if (_stmt.isNull(_columnIndexOfAssignedUserId)) {
            _tmpAssignedUserId = null
          } else {
            _tmpAssignedUserId = _stmt.getLong(_columnIndexOfAssignedUserId)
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
          _tmp_2 = _stmt.getLong(_columnIndexOfBroken).toInt()
          _tmpBroken = _tmp_2 != 0
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConfirmedOnWeb: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfConfirmedOnWeb).toInt()
          _tmpConfirmedOnWeb = _tmp_3 != 0
          val _tmpDamageProposed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfDamageProposed).toInt()
          _tmpDamageProposed = _tmp_4 != 0
          val _tmpMissingProposed: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfMissingProposed).toInt()
          _tmpMissingProposed = _tmp_5 != 0
          val _tmpReplacesTagUid: String?
          if (_stmt.isNull(_columnIndexOfReplacesTagUid)) {
            _tmpReplacesTagUid = null
          } else {
            _tmpReplacesTagUid = _stmt.getText(_columnIndexOfReplacesTagUid)
          }
          val _tmpIsActive: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_6 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = CheckpointEntity(_tmpCapturedGpsLatitude,_tmpCapturedGpsLongitude,_tmpCapturedGpsAccuracyMeters,_tmpPositionCorrectedAtEpochMillis,_tmpCheckpointId,_tmpName,_tmpTagUid,_tmpLocationLabel,_tmpPlacementType,_tmpFloorNumber,_tmpDescription,_tmpAssignedUserId,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpMandatory,_tmpBroken,_tmpSyncStatus,_tmpConfirmedOnWeb,_tmpDamageProposed,_tmpMissingProposed,_tmpReplacesTagUid,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getActiveCheckpointsSnapshot(): List<CheckpointEntity> {
    val _sql: String = "SELECT * FROM checkpoints WHERE isActive = 1 ORDER BY name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCapturedGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLatitude")
        val _columnIndexOfCapturedGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "capturedGpsLongitude")
        val _columnIndexOfCapturedGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "capturedGpsAccuracyMeters")
        val _columnIndexOfPositionCorrectedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "positionCorrectedAtEpochMillis")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTagUid: Int = getColumnIndexOrThrow(_stmt, "tagUid")
        val _columnIndexOfLocationLabel: Int = getColumnIndexOrThrow(_stmt, "locationLabel")
        val _columnIndexOfPlacementType: Int = getColumnIndexOrThrow(_stmt, "placementType")
        val _columnIndexOfFloorNumber: Int = getColumnIndexOrThrow(_stmt, "floorNumber")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfAssignedUserId: Int = getColumnIndexOrThrow(_stmt, "assignedUserId")
        val _columnIndexOfGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "gpsLatitude")
        val _columnIndexOfGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "gpsLongitude")
        val _columnIndexOfGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "gpsAccuracyMeters")
        val _columnIndexOfMandatory: Int = getColumnIndexOrThrow(_stmt, "mandatory")
        val _columnIndexOfBroken: Int = getColumnIndexOrThrow(_stmt, "broken")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfConfirmedOnWeb: Int = getColumnIndexOrThrow(_stmt, "confirmedOnWeb")
        val _columnIndexOfDamageProposed: Int = getColumnIndexOrThrow(_stmt, "damageProposed")
        val _columnIndexOfMissingProposed: Int = getColumnIndexOrThrow(_stmt, "missingProposed")
        val _columnIndexOfReplacesTagUid: Int = getColumnIndexOrThrow(_stmt, "replacesTagUid")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<CheckpointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CheckpointEntity
          val _tmpCapturedGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLatitude)) {
            _tmpCapturedGpsLatitude = null
          } else {
            _tmpCapturedGpsLatitude = _stmt.getDouble(_columnIndexOfCapturedGpsLatitude)
          }
          val _tmpCapturedGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfCapturedGpsLongitude)) {
            _tmpCapturedGpsLongitude = null
          } else {
            _tmpCapturedGpsLongitude = _stmt.getDouble(_columnIndexOfCapturedGpsLongitude)
          }
          val _tmpCapturedGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfCapturedGpsAccuracyMeters)) {
            _tmpCapturedGpsAccuracyMeters = null
          } else {
            _tmpCapturedGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfCapturedGpsAccuracyMeters).toFloat()
          }
          val _tmpPositionCorrectedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfPositionCorrectedAtEpochMillis)) {
            _tmpPositionCorrectedAtEpochMillis = null
          } else {
            _tmpPositionCorrectedAtEpochMillis = _stmt.getLong(_columnIndexOfPositionCorrectedAtEpochMillis)
          }
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTagUid: String
          _tmpTagUid = _stmt.getText(_columnIndexOfTagUid)
          val _tmpLocationLabel: String
          _tmpLocationLabel = _stmt.getText(_columnIndexOfLocationLabel)
          val _tmpPlacementType: NfcPlacementType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfPlacementType)
          _tmpPlacementType = this@CheckpointDao_Impl.__patrolTypeConverters.toNfcPlacementType(_tmp)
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
          val _tmpAssignedUserId: Long?
          if (_stmt.isNull(_columnIndexOfAssignedUserId)) {
            _tmpAssignedUserId = null
          } else {
            _tmpAssignedUserId = _stmt.getLong(_columnIndexOfAssignedUserId)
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
          _tmp_2 = _stmt.getLong(_columnIndexOfBroken).toInt()
          _tmpBroken = _tmp_2 != 0
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpConfirmedOnWeb: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfConfirmedOnWeb).toInt()
          _tmpConfirmedOnWeb = _tmp_3 != 0
          val _tmpDamageProposed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfDamageProposed).toInt()
          _tmpDamageProposed = _tmp_4 != 0
          val _tmpMissingProposed: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfMissingProposed).toInt()
          _tmpMissingProposed = _tmp_5 != 0
          val _tmpReplacesTagUid: String?
          if (_stmt.isNull(_columnIndexOfReplacesTagUid)) {
            _tmpReplacesTagUid = null
          } else {
            _tmpReplacesTagUid = _stmt.getText(_columnIndexOfReplacesTagUid)
          }
          val _tmpIsActive: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_6 != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = CheckpointEntity(_tmpCapturedGpsLatitude,_tmpCapturedGpsLongitude,_tmpCapturedGpsAccuracyMeters,_tmpPositionCorrectedAtEpochMillis,_tmpCheckpointId,_tmpName,_tmpTagUid,_tmpLocationLabel,_tmpPlacementType,_tmpFloorNumber,_tmpDescription,_tmpAssignedUserId,_tmpGpsLatitude,_tmpGpsLongitude,_tmpGpsAccuracyMeters,_tmpMandatory,_tmpBroken,_tmpSyncStatus,_tmpConfirmedOnWeb,_tmpDamageProposed,_tmpMissingProposed,_tmpReplacesTagUid,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCheckpointCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM checkpoints"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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

  public override suspend fun getActiveCheckpointCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM checkpoints WHERE isActive = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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

  public override suspend fun archiveSyntheticEnterpriseCheckpoints(updatedAtEpochMillis: Long): Unit {
    val _sql: String = """
        |
        |        UPDATE checkpoints
        |        SET isActive = 0,
        |            updatedAtEpochMillis = ?
        |        WHERE isActive = 1
        |          AND (
        |            UPPER(REPLACE(REPLACE(REPLACE(tagUid, ':', ''), '-', ''), ' ', '')) LIKE 'WEB%'
        |            OR UPPER(REPLACE(REPLACE(REPLACE(tagUid, ':', ''), '-', ''), ' ', '')) LIKE 'TAG%'
        |          )
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deactivateActiveCheckpointsNotIn(normalizedTagUids: List<String>,
      updatedAtEpochMillis: Long): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE checkpoints")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET isActive = 0,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            updatedAtEpochMillis = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE isActive = 1")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND syncStatus = 'ACTIVE'")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND UPPER(REPLACE(REPLACE(REPLACE(tagUid, ':', ''), '-', ''), ' ', '')) NOT IN (")
    val _inputSize: Int = normalizedTagUids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 2
        for (_item: String in normalizedTagUids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deactivateAllActiveCheckpoints(updatedAtEpochMillis: Long): Unit {
    val _sql: String = """
        |
        |        UPDATE checkpoints
        |        SET isActive = 0,
        |            updatedAtEpochMillis = ?
        |        WHERE isActive = 1
        |          AND syncStatus = 'ACTIVE'
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deactivateSeedDemoCheckpoints(updatedAtEpochMillis: Long): Unit {
    val _sql: String = """
        |
        |        UPDATE checkpoints
        |        SET isActive = 0,
        |            updatedAtEpochMillis = ?
        |        WHERE isActive = 1
        |          AND UPPER(REPLACE(REPLACE(REPLACE(tagUid, ':', ''), '-', ''), ' ', '')) IN (
        |            'TAGMAINGATE',
        |            'TAGWAREHOUSE',
        |            'TAGCONTROL'
        |          )
        |          AND name IN ('Main Gate', 'Warehouse Door', 'Control Room')
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateCheckpointSyncStatus(
    checkpointId: Long,
    syncStatus: String,
    updatedAtEpochMillis: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE checkpoints
        |        SET syncStatus = ?,
        |            updatedAtEpochMillis = ?
        |        WHERE checkpointId = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, syncStatus)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, checkpointId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateCheckpointGps(
    checkpointId: Long,
    gpsLatitude: Double,
    gpsLongitude: Double,
    gpsAccuracyMeters: Float?,
    updatedAtEpochMillis: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE checkpoints
        |        SET gpsLatitude = ?,
        |            gpsLongitude = ?,
        |            gpsAccuracyMeters = ?,
        |            updatedAtEpochMillis = ?
        |        WHERE checkpointId = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindDouble(_argIndex, gpsLatitude)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, gpsLongitude)
        _argIndex = 3
        if (gpsAccuracyMeters == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, gpsAccuracyMeters.toDouble())
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 5
        _stmt.bindLong(_argIndex, checkpointId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
