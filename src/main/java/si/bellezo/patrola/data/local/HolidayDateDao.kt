/*
 * Room queries for stored holiday dates per country: inserts that replace existing rows,
 * observable lists that re-emit on table changes, and deletion of one year.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HolidayDateDao {
    /**
     * REPLACE overwrites any existing row with the same country code and date.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHolidays(holidays: List<HolidayDateEntity>)

    @Query("SELECT * FROM holiday_dates WHERE countryCode = :countryCode ORDER BY date ASC")
    fun observeHolidaysForCountry(countryCode: String): Flow<List<HolidayDateEntity>>

    @Query("SELECT date FROM holiday_dates WHERE countryCode = :countryCode")
    fun observeHolidayDatesForCountry(countryCode: String): Flow<List<String>>

    /**
     * Matches the first four characters of the date text, so a date stored as "2024-05-01" matches
     * year "2024".
     */
    @Query("DELETE FROM holiday_dates WHERE countryCode = :countryCode AND substr(date, 1, 4) = :year")
    suspend fun deleteHolidaysForCountryYear(countryCode: String, year: String)
}
