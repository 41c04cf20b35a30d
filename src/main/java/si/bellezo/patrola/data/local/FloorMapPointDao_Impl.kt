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

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class FloorMapPointDao_Impl(
  __db: RoomDatabase,
) : FloorMapPointDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFloorMapPointEntity: EntityInsertAdapter<FloorMapPointEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFloorMapPointEntity = object : EntityInsertAdapter<FloorMapPointEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `floor_map_points` (`floorMapPointId`,`floorMapId`,`checkpointId`,`imageXFraction`,`imageYFraction`,`updatedAtEpochMillis`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FloorMapPointEntity) {
        statement.bindLong(1, entity.floorMapPointId)
        statement.bindLong(2, entity.floorMapId)
        statement.bindLong(3, entity.checkpointId)
        statement.bindDouble(4, entity.imageXFraction.toDouble())
        statement.bindDouble(5, entity.imageYFraction.toDouble())
        statement.bindLong(6, entity.updatedAtEpochMillis)
      }
    }
  }

  public override suspend fun upsertPoint(point: FloorMapPointEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFloorMapPointEntity.insertAndReturnId(_connection, point)
    _result
  }

  public override fun observeAllPoints(): Flow<List<FloorMapPointEntity>> {
    val _sql: String = "SELECT * FROM floor_map_points"
    return createFlow(__db, false, arrayOf("floor_map_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfFloorMapPointId: Int = getColumnIndexOrThrow(_stmt, "floorMapPointId")
        val _columnIndexOfFloorMapId: Int = getColumnIndexOrThrow(_stmt, "floorMapId")
        val _columnIndexOfCheckpointId: Int = getColumnIndexOrThrow(_stmt, "checkpointId")
        val _columnIndexOfImageXFraction: Int = getColumnIndexOrThrow(_stmt, "imageXFraction")
        val _columnIndexOfImageYFraction: Int = getColumnIndexOrThrow(_stmt, "imageYFraction")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<FloorMapPointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FloorMapPointEntity
          val _tmpFloorMapPointId: Long
          _tmpFloorMapPointId = _stmt.getLong(_columnIndexOfFloorMapPointId)
          val _tmpFloorMapId: Long
          _tmpFloorMapId = _stmt.getLong(_columnIndexOfFloorMapId)
          val _tmpCheckpointId: Long
          _tmpCheckpointId = _stmt.getLong(_columnIndexOfCheckpointId)
          val _tmpImageXFraction: Float
          _tmpImageXFraction = _stmt.getDouble(_columnIndexOfImageXFraction).toFloat()
          val _tmpImageYFraction: Float
          _tmpImageYFraction = _stmt.getDouble(_columnIndexOfImageYFraction).toFloat()
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = FloorMapPointEntity(_tmpFloorMapPointId,_tmpFloorMapId,_tmpCheckpointId,_tmpImageXFraction,_tmpImageYFraction,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePoint(floorMapId: Long, checkpointId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM floor_map_points WHERE floorMapId = ? AND checkpointId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, floorMapId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, checkpointId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
