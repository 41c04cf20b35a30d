package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.PatrolScheduleEntity

internal class CurrentScheduleSelector {
    // settings and the clock tick only trigger re-evaluation; the selection uses its own defaults
    suspend operator fun invoke(
        schedules: List<PatrolScheduleEntity>,
        settings: AppSettingsEntity?,
        holidayDates: List<String>,
        timeMillis: Long,
    ): PatrolScheduleEntity? {
        // Duplicate holiday dates collapse into one entry, so repeated values cannot affect the
        // selection.
        val holidaySet = holidayDates.toSet()
        return selectCurrentSchedule(schedules, holidaySet)
    }
}
