/*
 * Gives the start time of the next patrol reminder from schedules, settings, holidays, sessions
 * and the current time.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity
import si.bellezo.patrola.reminder.nextPatrolReminder

class ReminderFlowCombiner() {
    /**
     * Yields null when the scheduler is off or enterpriseSyncReason is device_not_enrolled;
     * holidays become a set first.
     */
    fun combine(schedules: List<PatrolScheduleEntity>, settings: AppSettingsEntity, holidays: List<String>, now: Long, sessions: List<PatrolSessionEntity>): Long? = if (settings.schedulerEnabled && settings.enterpriseSyncReason != "device_not_enrolled") nextPatrolReminder(schedules, holidays.toSet(), settings.alarmBeforeMinutes, now, sessions = sessions)?.startAt else null
}
