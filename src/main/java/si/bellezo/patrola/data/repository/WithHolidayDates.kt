/*
 * Copies the admin dashboard, replacing only its holiday date list.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.HolidayDateEntity

internal fun AdminDashboard.withHolidayDates(
    holidayDates: List<HolidayDateEntity>,
): AdminDashboard =
    copy(holidayDates = holidayDates)
