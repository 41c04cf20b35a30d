/*
 * Works out patrol start reminders. normalizedReminderMinutes snaps the chosen lead time to 0, 5
 * or 10 minutes. patrolReminderMinutes turns the gap to a known start into a rounded-up minute
 * countdown. nextPatrolReminder builds candidate starts from active schedules for ten dates, skips
 * schedules already started or already delivered, and returns the one whose reminder is due
 * earliest.
 */
package si.bellezo.patrola.reminder

import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity
import si.bellezo.patrola.data.local.PatrolSessionStatus
import si.bellezo.patrola.data.repository.matchesDay
import si.bellezo.patrola.data.repository.randomPatrolStartMinute
import java.time.Instant
import java.time.ZoneId

/**
 * Anything above 5 falls to 10, and so does any negative value, e.g. 3 gives 5, 7 gives 10 and -1
 * gives 10.
 */
fun normalizedReminderMinutes(minutes: Int): Int = when {
    minutes == 0 -> 0
    minutes in 1..5 -> 5
    else -> 10
}

/** Vrne preostale minute do starta (zaokrožene navzgor) ali null, če opozorila v trenutnem oknu ni. */
fun patrolReminderMinutes(
    startAt: Long?,
    minutesBefore: Int,
    now: Long,
    active: Boolean
): Int? {
    if (startAt == null || active) return null
    val delta = startAt - now
    val normalized = normalizedReminderMinutes(minutesBefore)
    val threshold = normalized * 60_000L
    // Opozarjaj še do minute po startu.
    if (delta > threshold || delta < -59_999L) return null
    // The countdown rounds up, so a delta of 61000 ms gives 2. A delta between -59999 and 0 is
    // clamped to 0 and gives 0.
    return ((delta.coerceAtLeast(0L) + 59_999L) / 60_000L).toInt()
}

fun nextPatrolReminder(
    schedules: List<PatrolScheduleEntity>,
    holidays: Set<String>,
    minutesBefore: Int,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
    delivered: Set<String> = emptySet(),
    sessions: List<PatrolSessionEntity> = emptyList()
): PatrolReminder? {
    // Any active session suppresses every reminder.
    if (sessions.any { it.status == PatrolSessionStatus.ACTIVE }) return null
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Dates run from yesterday through eight days ahead.
    return (-1L..8L)
        .map { today.plusDays(it) }
        .flatMap { date ->
            schedules.filter { it.isActive && matchesDay(it, date.dayOfWeek, date.toString(), holidays) }
                .map { schedule ->
                    val startAt = date.atStartOfDay().plusMinutes(randomPatrolStartMinute(schedule, date).toLong())
                        .atZone(zone).toInstant().toEpochMilli()
                    // This uses the fixed schedule minute rather than the randomized start, and
                    // only to bound the session check below.
                    val plannedStartAt = date.atStartOfDay().plusMinutes(schedule.startMinuteOfDay.toLong())
                        .atZone(zone).toInstant().toEpochMilli()
                    // An end at or before the start means the window crosses midnight, e.g. start
                    // 1320 and end 120 ends the next day.
                    val endDate = if (schedule.endMinuteOfDay <= schedule.startMinuteOfDay) {
                        date.plusDays(1)
                    } else {
                        date
                    }
                    // A negative grace period counts as zero.
                    val graceStartAt = plannedStartAt - schedule.gracePeriodMinutes.coerceAtLeast(0) * 60_000L
                    val plannedEndAt = endDate.atStartOfDay()
                        .plusMinutes(schedule.endMinuteOfDay.toLong())
                        .atZone(zone).toInstant().toEpochMilli()
                    // A session for this schedule that started between grace start and planned end
                    // marks the occurrence as done.
                    val alreadyStarted = sessions.any {
                        it.scheduleId == schedule.scheduleId &&
                            it.startedAtEpochMillis in graceStartAt until plannedEndAt
                    }
                    if (alreadyStarted) {
                        null
                    } else {
                        // After collection, candidates that started more than a minute ago or
                        // whose "scheduleId:startAt" key is in delivered are dropped. The smallest
                        // remindAt wins.
                        PatrolReminder(
                            scheduleId = schedule.scheduleId,
                            name = schedule.name,
                            startAt = startAt,
                            remindAt = startAt - normalizedReminderMinutes(minutesBefore) * 60_000L
                        )
                    }
                }.filterNotNull()
        }
        .filter { reminder ->
            reminder.startAt > now - 60_000L &&
                "${reminder.scheduleId}:${reminder.startAt}" !in delivered
        }
        .minByOrNull { it.remindAt }
}
