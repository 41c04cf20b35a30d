/*
 * Forwards every holiday list that the DAO observes for the settings' country code, after passing
 * it through cleanCountryCode, into the given collector.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.emitAll
import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.HolidayDateEntity

internal class AdminHolidayDates(
    private val repository: PatrolRepository
) {
    /**
     * Settings must be non-null, because a null value throws before any query is made.
     */
    suspend operator fun invoke(collector: kotlinx.coroutines.flow.FlowCollector<List<HolidayDateEntity>>, settings: AppSettingsEntity?) {
        return collector.emitAll(
            repository.holidayDateDao.observeHolidaysForCountry(cleanCountryCode(settings!!.countryCode))
        )
    }
}
