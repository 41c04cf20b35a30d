package si.bellezo.patrola.data.repository

import org.json.JSONObject
import si.bellezo.patrola.data.local.HolidayCountryDao
import si.bellezo.patrola.data.local.HolidayCountryEntity
import si.bellezo.patrola.data.local.HolidayDateDao
import si.bellezo.patrola.data.local.HolidayDateEntity

class PatrolRepository(
    private val holidayCountryDao: HolidayCountryDao,
    internal val holidayDateDao: HolidayDateDao,
) {

    // Imports a country's holiday calendar from a JSON object into the local database,
    // replacing the stored holidays of each year it contains.
    private suspend fun importEnterpriseHolidayCalendar(calendar: JSONObject?, countryCode: String, now: Long) {
        val cachedHolidays = calendar?.optJSONArray("cachedHolidays") ?: return
        val entities = buildList {
            for (index in 0 until cachedHolidays.length()) {
                val item = cachedHolidays.optJSONObject(index) ?: continue
                val date = optCleanString(item, "date") ?: continue
                // Each name falls back to the other name, then to the date, so neither is ever
                // null.
                add(
                    HolidayDateEntity(
                        countryCode,
                        date,
                        optCleanString(item, "localName")
                            ?: optCleanString(item, "name")
                            ?: date,
                        optCleanString(item, "name")
                            ?: optCleanString(item, "localName")
                            ?: date,
                        "public",
                        now,
                    )
                )
            }
        }
        // An empty or fully invalid array returns before any write, leaving stored data as it was.
        if (entities.isEmpty()) return
        holidayCountryDao.upsertCountries(
            listOf(HolidayCountryEntity(countryCode, holidayCountryDisplayName(countryCode, countryCode), now))
        )
        // Groups by the first four characters of the date, so "2024-12-25" lands in "2024". Only
        // years that appear here are replaced; stored years missing from the calendar keep their
        // rows.
        entities
            .groupBy { it.date.take(4) }
            .forEach { (year, yearEntities) ->
                if (year.length == 4) holidayDateDao.deleteHolidaysForCountryYear(countryCode, year)
                // Runs after the delete so a year's old holidays are cleared first. A date shorter
                // than four characters is upserted with nothing deleted.
                holidayDateDao.upsertHolidays(yearEntities)
            }
    }

}
