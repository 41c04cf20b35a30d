/*
 * Copies the admin dashboard, replacing only its holiday country list.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.HolidayCountryEntity

internal fun AdminDashboard.withHolidayCountries(
    countries: List<HolidayCountryEntity>,
) = copy(holidayCountries = countries)
