package si.bellezo.patrola.data.repository

import java.time.LocalDate
import org.json.JSONArray
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.HolidayDateDao
import si.bellezo.patrola.data.local.HolidayDateEntity

class PatrolRepository(
    private val appSettingsDao: AppSettingsDao,
    private val holidayDateDao: HolidayDateDao
) {

    companion object

    // Holiday sync for the selected country: loads the settings, fetches public holidays for a
    // span of years, replaces the stored holidays and saves the settings with the sync time.
    suspend fun syncHolidaysForSelectedCountry(yearsAhead: Int): Boolean {
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        val countryCode = cleanCountryCode(settings.countryCode)
        // Any exception from the fetch, the parsing or the DAOs yields false. Years already
        // replaced stay replaced, and the settings keep their old sync time.
        return runCatching {
            syncHolidayCountries()
            val now = System.currentTimeMillis()
            val currentYear = LocalDate.now().year
            // The range is inclusive: yearsAhead = 1 in 2025 fetches 2025 and 2026. A negative
            // value fetches nothing but still saves the settings.
            for (year in currentYear..currentYear + yearsAhead) {
                val body = httpGet("https://date.nager.at/api/v3/PublicHolidays/$year/$countryCode")
                val array = JSONArray(body)
                val holidays = (0 until array.length()).mapNotNull { index ->
                    val item = array.getJSONObject(index)
                    // This is the raw JSON text of the array, so the check below is a substring
                    // match. A missing array gives "" and the entry is skipped.
                    val types = item.optJSONArray("types")?.toString() ?: ""
                    // Only entries whose types mention "Public" are stored
                    if (!types.contains("Public", ignoreCase = true)) {
                        null
                    } else {
                        HolidayDateEntity(
                            countryCode,
                            item.getString("date"),
                            item.optString("localName", item.optString("name")),
                            item.optString("name", item.optString("localName")),
                            types,
                            now
                        )
                    }
                }
                // Deleting first drops holidays no longer returned for that year.
                holidayDateDao.deleteHolidaysForCountryYear(countryCode, year.toString())
                holidayDateDao.upsertHolidays(holidays)
            }
            appSettingsDao.upsertSettings(
                settings.copy(
                    holidayCountryCode = countryCode,
                    lastHolidaySyncAtMillis = now,
                    updatedAtMillis = now
                )
            )
            true
        }.getOrDefault(false)
    }
}
