/*
 * Declares access to holiday_countries: a Flow of all countries ordered by name, and a batch
 * insert that replaces rows on key conflict.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HolidayCountryDao {
    @Query("SELECT * FROM holiday_countries ORDER BY name ASC")
    fun observeCountries(): Flow<List<HolidayCountryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCountries(countries: List<HolidayCountryEntity>)
}
