/*
 * Implements FloorMapDao over a RoomDatabase for the floor_maps table. The init block builds one
 * insert adapter and one update adapter, and both bind all twelve FloorMapEntity fields in
 * table-column order. Reads go the other way, copying each result row back into a FloorMapEntity
 * column by column. Booleans are stored as 1 or 0, and Float fields are stored as doubles. Writes
 * run through performSuspending as non-read-only calls in a transaction. observeActiveFloorMaps
 * instead returns a Flow that runs its query again after floor_maps changes.
 */
@file:Suppress("ktlint:standard:max-line-length", "ktlint:standard:no-multi-spaces")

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

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class FloorMapDao_Impl(__db: RoomDatabase) : FloorMapDao {
  /**
   * The one database handle that every adapter call, query and flow in this class runs against.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfFloorMapEntity: EntityInsertAdapter<FloorMapEntity>

  private val __updateAdapterOfFloorMapEntity: EntityDeleteOrUpdateAdapter<FloorMapEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFloorMapEntity = object : EntityInsertAdapter<FloorMapEntity>() {
      // nullif turns a bound floorMapId of 0 into NULL, so an entity whose id is 0 is inserted
      // without an explicit id; any other id is written exactly as given. OR ABORT makes a
      // constraint violation fail this statement and throw.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `floor_maps` (`floorMapId`,`name`,`floorNumber`,`contentUri`,`mimeType`,`viewRotationDeg`,`viewScale`,`viewTranslateX`,`viewTranslateY`,`isActive`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes 1 to 12 follow the column list in createQuery, so reordering either side
      // without the other stores fields in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: FloorMapEntity) {
        statement.bindLong(1, entity.floorMapId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.floorNumber)
        statement.bindText(4, entity.contentUri)
        // mimeType is the only nullable field, so it alone needs a bindNull branch; every other
        // field is bound unconditionally.
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpMimeType)
        }
        // Float values are widened to double for storage and narrowed back with toFloat when read,
        // so a value such as 90.5f comes back unchanged.
        statement.bindDouble(6, entity.viewRotationDeg.toDouble())
        statement.bindDouble(7, entity.viewScale.toDouble())
        statement.bindDouble(8, entity.viewTranslateX.toDouble())
        statement.bindDouble(9, entity.viewTranslateY.toDouble())
        // isActive is stored as 1 or 0, which is what the isActive = 1 filters in the queries
        // below depend on.
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.createdAtEpochMillis)
        statement.bindLong(12, entity.updatedAtEpochMillis)
      }
    }
    this.__updateAdapterOfFloorMapEntity = object : EntityDeleteOrUpdateAdapter<FloorMapEntity>() {
      // Every column is rewritten, including floorMapId itself, and the row is chosen by the WHERE
      // parameter.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `floor_maps` SET `floorMapId` = ?,`name` = ?,`floorNumber` = ?,`contentUri` = ?,`mimeType` = ?,`viewRotationDeg` = ?,`viewScale` = ?,`viewTranslateX` = ?,`viewTranslateY` = ?,`isActive` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ? WHERE `floorMapId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FloorMapEntity) {
        statement.bindLong(1, entity.floorMapId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.floorNumber)
        statement.bindText(4, entity.contentUri)
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpMimeType)
        }
        statement.bindDouble(6, entity.viewRotationDeg.toDouble())
        statement.bindDouble(7, entity.viewScale.toDouble())
        statement.bindDouble(8, entity.viewTranslateX.toDouble())
        statement.bindDouble(9, entity.viewTranslateY.toDouble())
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.createdAtEpochMillis)
        statement.bindLong(12, entity.updatedAtEpochMillis)
        // Parameter 13 feeds the WHERE clause with the same id bound at index 1, so the row is
        // matched by its current id and the id never changes. An id that matches no row updates
        // nothing, and updateFloorMap returns Unit, so the caller is not told.
        statement.bindLong(13, entity.floorMapId)
      }
    }
  }

  /**
   * insertAndReturnId yields the rowid of the new row, which is the assigned id when floorMapId
   * was 0. The flags mark the call as a write that runs inside a transaction.
   */
  public override suspend fun insertFloorMap(floorMap: FloorMapEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFloorMapEntity.insertAndReturnId(_connection, floorMap)
  }

  public override suspend fun updateFloorMap(floorMap: FloorMapEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFloorMapEntity.handle(_connection, floorMap)
  }

  /**
   * createFlow watches floor_maps and runs this query again after the table changes, so each
   * emission is a freshly built list. floorNumber is a String, so the ordering is textual: "10"
   * sorts before "2". Rows on the same floor are then ordered by name.
   */
  public override fun observeActiveFloorMaps(): Flow<List<FloorMapEntity>> {
    val _sql: String = "SELECT * FROM floor_maps WHERE isActive = 1 ORDER BY floorNumber ASC, name ASC"
    return createFlow(__db, false, arrayOf("floor_maps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once, before any row is read, and the lookup throws
        // if SELECT * lacks a column the entity needs.
        val _columnIndexOfFloorMapId: Int = getColumnIndexOrThrow(_stmt, "floorMapId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFloorNumber: Int = getColumnIndexOrThrow(_stmt, "floorNumber")
        val _columnIndexOfContentUri: Int = getColumnIndexOrThrow(_stmt, "contentUri")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfViewRotationDeg: Int = getColumnIndexOrThrow(_stmt, "viewRotationDeg")
        val _columnIndexOfViewScale: Int = getColumnIndexOrThrow(_stmt, "viewScale")
        val _columnIndexOfViewTranslateX: Int = getColumnIndexOrThrow(_stmt, "viewTranslateX")
        val _columnIndexOfViewTranslateY: Int = getColumnIndexOrThrow(_stmt, "viewTranslateY")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<FloorMapEntity> = mutableListOf()
        // Each step advances to the next matching row. With no active maps the loop never runs and
        // an empty list is emitted.
        while (_stmt.step()) {
          val _item: FloorMapEntity
          val _tmpFloorMapId: Long
          _tmpFloorMapId = _stmt.getLong(_columnIndexOfFloorMapId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFloorNumber: String
          _tmpFloorNumber = _stmt.getText(_columnIndexOfFloorNumber)
          val _tmpContentUri: String
          _tmpContentUri = _stmt.getText(_columnIndexOfContentUri)
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpViewRotationDeg: Float
          // The stored double is narrowed back to the entity's Float.
          _tmpViewRotationDeg = _stmt.getDouble(_columnIndexOfViewRotationDeg).toFloat()
          val _tmpViewScale: Float
          _tmpViewScale = _stmt.getDouble(_columnIndexOfViewScale).toFloat()
          val _tmpViewTranslateX: Float
          _tmpViewTranslateX = _stmt.getDouble(_columnIndexOfViewTranslateX).toFloat()
          val _tmpViewTranslateY: Float
          _tmpViewTranslateY = _stmt.getDouble(_columnIndexOfViewTranslateY).toFloat()
          val _tmpIsActive: Boolean
          val _tmp: Int
          // Any nonzero stored value counts as active, not just 1.
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = FloorMapEntity(_tmpFloorMapId,_tmpName,_tmpFloorNumber,_tmpContentUri,_tmpMimeType,_tmpViewRotationDeg,_tmpViewScale,_tmpViewTranslateX,_tmpViewTranslateY,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a
        // read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns null for an unknown id. Inactive maps are returned like active ones.
   */
  public override suspend fun getFloorMapById(floorMapId: Long): FloorMapEntity? {
    // floorMapId is matched exactly, and LIMIT 1 stops the scan after the first hit.
    val _sql: String = "SELECT * FROM floor_maps WHERE floorMapId = ? LIMIT 1"
    // This runs as a read-only call outside a transaction, unlike the write methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // There is a single bound parameter, so index 1 is the only one used.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, floorMapId)
        val _columnIndexOfFloorMapId: Int = getColumnIndexOrThrow(_stmt, "floorMapId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFloorNumber: Int = getColumnIndexOrThrow(_stmt, "floorNumber")
        val _columnIndexOfContentUri: Int = getColumnIndexOrThrow(_stmt, "contentUri")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfViewRotationDeg: Int = getColumnIndexOrThrow(_stmt, "viewRotationDeg")
        val _columnIndexOfViewScale: Int = getColumnIndexOrThrow(_stmt, "viewScale")
        val _columnIndexOfViewTranslateX: Int = getColumnIndexOrThrow(_stmt, "viewTranslateX")
        val _columnIndexOfViewTranslateY: Int = getColumnIndexOrThrow(_stmt, "viewTranslateY")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: FloorMapEntity?
        if (_stmt.step()) {
          val _tmpFloorMapId: Long
          _tmpFloorMapId = _stmt.getLong(_columnIndexOfFloorMapId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFloorNumber: String
          _tmpFloorNumber = _stmt.getText(_columnIndexOfFloorNumber)
          val _tmpContentUri: String
          _tmpContentUri = _stmt.getText(_columnIndexOfContentUri)
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpViewRotationDeg: Float
          _tmpViewRotationDeg = _stmt.getDouble(_columnIndexOfViewRotationDeg).toFloat()
          val _tmpViewScale: Float
          _tmpViewScale = _stmt.getDouble(_columnIndexOfViewScale).toFloat()
          val _tmpViewTranslateX: Float
          _tmpViewTranslateX = _stmt.getDouble(_columnIndexOfViewTranslateX).toFloat()
          val _tmpViewTranslateY: Float
          _tmpViewTranslateY = _stmt.getDouble(_columnIndexOfViewTranslateY).toFloat()
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = FloorMapEntity(_tmpFloorMapId,_tmpName,_tmpFloorNumber,_tmpContentUri,_tmpMimeType,_tmpViewRotationDeg,_tmpViewScale,_tmpViewTranslateX,_tmpViewTranslateY,_tmpIsActive,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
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
   * Every currently active row is switched to inactive and stamped with the given
   * updatedAtEpochMillis. Rows that were already inactive keep their old timestamp. When no row is
   * active this changes nothing.
   */
  public override suspend fun deactivateActiveFloorMaps(updatedAtEpochMillis: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE floor_maps SET isActive = 0, updatedAtEpochMillis = ? WHERE isActive = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, updatedAtEpochMillis)
      // A single step runs the UPDATE, because it returns no rows to iterate.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The list is empty because every column maps straight to a SQLite type, so no type converters
   * are required.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
