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
public class HolidayDateDao_Impl(
  __db: RoomDatabase,
) : HolidayDateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfHolidayDateEntity: EntityInsertAdapter<HolidayDateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfHolidayDateEntity = object : EntityInsertAdapter<HolidayDateEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `holiday_dates` (`countryCode`,`date`,`localName`,`name`,`types`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HolidayDateEntity) {
        statement.bindText(1, entity.countryCode)
        statement.bindText(2, entity.date)
        statement.bindText(3, entity.localName)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.types)
        statement.bindLong(6, entity.updatedAtEpochMillis)
      }
    }
  }

  public override suspend fun upsertHolidays(holidays: List<HolidayDateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHolidayDateEntity.insert(_connection, holidays)
  }

  public override fun observeHolidaysForCountry(countryCode: String): Flow<List<HolidayDateEntity>> {
    val _sql: String = "SELECT * FROM holiday_dates WHERE countryCode = ? ORDER BY date ASC"
    return createFlow(__db, false, arrayOf("holiday_dates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, countryCode)
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "countryCode")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfLocalName: Int = getColumnIndexOrThrow(_stmt, "localName")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTypes: Int = getColumnIndexOrThrow(_stmt, "types")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<HolidayDateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HolidayDateEntity
          val _tmpCountryCode: String
          _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpLocalName: String
          _tmpLocalName = _stmt.getText(_columnIndexOfLocalName)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTypes: String
          _tmpTypes = _stmt.getText(_columnIndexOfTypes)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = HolidayDateEntity(_tmpCountryCode,_tmpDate,_tmpLocalName,_tmpName,_tmpTypes,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeHolidayDatesForCountry(countryCode: String): Flow<List<String>> {
    val _sql: String = "SELECT date FROM holiday_dates WHERE countryCode = ?"
    return createFlow(__db, false, arrayOf("holiday_dates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, countryCode)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteHolidaysForCountryYear(
    countryCode: String,
    year: String,
  ) {
    val _sql: String = "DELETE FROM holiday_dates WHERE countryCode = ? AND substr(date, 1, 4) = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, countryCode)
        _argIndex = 2
        _stmt.bindText(_argIndex, year)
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
