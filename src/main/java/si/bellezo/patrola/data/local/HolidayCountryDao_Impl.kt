/*
 * Implements HolidayCountryDao over a RoomDatabase with one insert adapter and one observed query
 * on the holiday_countries table. upsertCountries binds each entity's three fields into an INSERT
 * OR REPLACE inside a write transaction. observeCountries returns a Flow from createFlow that
 * re-reads the whole table, sorted by name, whenever holiday_countries is invalidated, which
 * includes each upsert.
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

@Suppress("UNCHECKED_CAST")
public class HolidayCountryDao_Impl(
  private val __db: RoomDatabase,
) : HolidayCountryDao {
  private val insertAdapterOfHolidayCountryEntity: EntityInsertAdapter<HolidayCountryEntity> =
      object : EntityInsertAdapter<HolidayCountryEntity>() {
    // Unlike the guards insert, every value is bound as given; a row whose key conflicts with an
    // existing one is deleted and replaced by the new values.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `holiday_countries` (`countryCode`,`name`,`updatedAtEpochMillis`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: HolidayCountryEntity) {
      statement.bindText(1, entity.countryCode)
      statement.bindText(2, entity.name)
      statement.bindLong(3, entity.updatedAtEpochMillis)
    }
  }

  /**
   * The whole list is written in one transaction, so an error on any entity rolls back the batch
   * and observers see only a completed write.
   */
  public override suspend fun upsertCountries(countries: List<HolidayCountryEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
        insertAdapterOfHolidayCountryEntity.insert(_connection, countries)
      }

  public override fun observeCountries(): Flow<List<HolidayCountryEntity>> {
    val _sql: String = "SELECT * FROM holiday_countries ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("holiday_countries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are resolved by name from the SELECT * result and throw if a column is
        // absent.
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "countryCode")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        // Rows are added in the name order from the query, so the emitted list keeps that sort.
        val _result: MutableList<HolidayCountryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HolidayCountryEntity
          val _tmpCountryCode: String
          _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              HolidayCountryEntity(_tmpCountryCode,_tmpName,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every field is a String or a Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
