/*
 * Decides patrol start timing from schedule entities: whether now sits in the grace window before
 * a scheduled start, and whether a restricted start is allowed. It also shortens company names.
 */
package si.bellezo.patrola

import java.time.Instant
import java.time.ZoneId
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.repository.isActiveAt
import si.bellezo.patrola.data.repository.matchesDay

fun isEarlyPatrolStart(
    schedule: PatrolScheduleEntity,
    holidays: Set<String>,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): Boolean {
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Today and tomorrow are both checked so a shift starting just after midnight is caught; for
    // example, with a start of 00:10 and a grace of 15 minutes, 23:55 the day before counts as
    // early.
    return (0L..1L).any { offset ->
        val day = today.plusDays(offset)
        val startMillis = day.atStartOfDay()
            .plusMinutes(schedule.startMinuteOfDay.toLong())
            .atZone(zone)
            .toInstant()
            .toEpochMilli()
        // The window is [start − grace, start); a negative grace becomes zero, which leaves the
        // window empty.
        schedule.isActive &&
            schedule.matchesDay(day.dayOfWeek, day.toString(), holidays) &&
            now < startMillis &&
            now >= startMillis -
            schedule.gracePeriodMinutes.coerceAtLeast(0) * 60_000L
    }
}

fun patrolStartAllowed(
    restricted: Boolean,
    schedules: List<PatrolScheduleEntity>,
    holidays: Set<String>,
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): Boolean = !restricted || schedules.any { schedule ->
    schedule.isActive && schedule.isActiveAt(now, holidays, zone)
}

fun shortCompanyName(value: String): String {
    val clean = value.trim().replace(Regex("[\\r\\n\\t]+"), " ")
    // Truncate to at most 10 code points so surrogate pairs are never split
    return clean.substring(0, clean.offsetByCodePoints(0, minOf(10, clean.codePointCount(0, clean.length))))
}
