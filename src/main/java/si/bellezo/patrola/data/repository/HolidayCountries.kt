package si.bellezo.patrola.data.repository

import java.util.Locale
import si.bellezo.patrola.data.local.HolidayCountryEntity

// ISO codes of the European countries and territories the holiday calendar offers.
private val EUROPEAN_COUNTRY_CODES = setOf(
    "AD", "AL", "AT", "BA", "BE", "BG", "BY", "CH", "CY", "CZ", "DE", "DK", "EE", "ES", "FI",
    "FO", "FR", "GB", "GG", "GI", "GR", "HR", "HU", "IE", "IM", "IS", "IT", "JE", "LI", "LT",
    "LU", "LV", "MC", "MD", "ME", "MK", "MT", "NL", "NO", "PL", "PT", "RO", "RS", "SE", "SI",
    "SK", "SM", "UA", "VA",
)

/**
 * The given name, or the English country name when the name is blank or only the code.
 */
internal fun holidayCountryDisplayName(countryCode: String, name: String): String =
    name.trim().takeIf { it.isNotBlank() && !it.equals(countryCode, ignoreCase = true) }
        ?: Locale("", countryCode).getDisplayCountry(Locale.ENGLISH).ifBlank { countryCode }

internal fun filterEuropeanHolidayCountries(countries: List<HolidayCountryEntity>): List<HolidayCountryEntity> =
    countries.filter { it.countryCode in EUROPEAN_COUNTRY_CODES }

/**
 * The European list used until the online list is loaded, sorted by name.
 */
internal fun defaultEuropeanHolidayCountries(): List<HolidayCountryEntity> {
    val now = System.currentTimeMillis()
    return EUROPEAN_COUNTRY_CODES
        .map { code -> HolidayCountryEntity(code, holidayCountryDisplayName(code, code), now) }
        .sortedBy { it.name }
}
