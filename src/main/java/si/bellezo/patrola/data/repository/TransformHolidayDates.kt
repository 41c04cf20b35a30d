/*
 * Forwards every holiday-date list observed for the settings' country, after its code passes
 * through cleanCountryCode, into the collector.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import si.bellezo.patrola.data.local.AppSettingsEntity

internal suspend inline fun PatrolRepository.transformHolidayDates(
    it: AppSettingsEntity,
    emit: FlowCollector<List<String>>
) {
    emit.emitAll(holidayDateDao.observeHolidayDatesForCountry(it.countryCode.cleanCountryCode()))
}
