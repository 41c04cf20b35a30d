/*
 * One stored holiday per country and date; the two columns together form the primary key.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity

@Entity(
    tableName = "holiday_dates",
    primaryKeys = ["countryCode", "date"],
)
data class HolidayDateEntity(
    val countryCode: String,
    val date: String,
    val localName: String,
    val name: String,
    val types: String,
    val updatedAtEpochMillis: Long,
)
