/*
 * Holds a scheduled patrol's id, name, start time and reminder time.
 */
package si.bellezo.patrola.reminder

data class PatrolReminder(val scheduleId: Long, val name: String, val startAt: Long, val remindAt: Long)
