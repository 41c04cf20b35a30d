/*
 * Room table row for one holiday country, keyed by country code, with its last update time.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "holiday_countries")
data class HolidayCountryEntity(
    @PrimaryKey
    val countryCode: String,
    val name: String,
    val updatedAtEpochMillis: Long,
)
