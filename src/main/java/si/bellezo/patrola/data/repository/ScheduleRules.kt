package si.bellezo.patrola.data.repository

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import si.bellezo.patrola.data.local.GuardDao
import si.bellezo.patrola.data.local.GuardEntity
import si.bellezo.patrola.data.local.NfcScanEntity
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.PatrolSessionDao
import si.bellezo.patrola.data.local.PatrolSessionEntity
import si.bellezo.patrola.data.local.PatrolSessionStatus
import si.bellezo.patrola.isEarlyPatrolStart

// daysOfWeekMask has one bit per weekday, Monday = 1 up to Sunday = 64; holidays use Sunday's bit.
private const val SUNDAY_HOLIDAY_MASK = 64

private const val DAY_MINUTES = 24 * 60

internal suspend fun PatrolSessionDao.observeActiveSessionSnapshot(): PatrolSessionEntity? =
    observeActiveSession().first()

@JvmName("observeActiveSessionSnapshotOf")
internal suspend fun observeActiveSessionSnapshot(patrolSessionDao: PatrolSessionDao): PatrolSessionEntity? =
    patrolSessionDao.observeActiveSessionSnapshot()

internal suspend fun GuardDao.observePrimaryGuardSnapshot(): GuardEntity? = observePrimaryGuard().first()

@JvmName("observePrimaryGuardSnapshotOf")
internal suspend fun observePrimaryGuardSnapshot(guardDao: GuardDao): GuardEntity? =
    guardDao.observePrimaryGuardSnapshot()

internal suspend fun PatrolScheduleDao.observePrimaryScheduleSnapshot(): PatrolScheduleEntity? =
    observePrimaryActiveSchedule().first()

@JvmName("observePrimaryScheduleSnapshotOf")
internal suspend fun observePrimaryScheduleSnapshot(patrolScheduleDao: PatrolScheduleDao): PatrolScheduleEntity? =
    patrolScheduleDao.observePrimaryScheduleSnapshot()

internal fun PatrolScheduleKind.daysOfWeekMask(): Int = when (this) {
    PatrolScheduleKind.WEEK -> 31
    PatrolScheduleKind.SATURDAY -> 32
    PatrolScheduleKind.SUNDAY_HOLIDAY -> SUNDAY_HOLIDAY_MASK
}

internal fun NewPatrolTimeWindow.toScheduleName(): String = when (kind) {
    PatrolScheduleKind.WEEK -> "Week patrol"
    PatrolScheduleKind.SATURDAY -> "Saturday patrol"
    PatrolScheduleKind.SUNDAY_HOLIDAY -> "Sunday/holiday patrol"
}

/**
 * A holiday date ("yyyy-MM-dd") counts as a Sunday, whatever its weekday, so only a schedule with
 * the Sunday/holiday bit runs on it.
 */
internal fun PatrolScheduleEntity.matchesDay(dayOfWeek: DayOfWeek, date: String, holidays: Set<String>): Boolean {
    val dayBit = if (date in holidays) SUNDAY_HOLIDAY_MASK else 1 shl (dayOfWeek.value - 1)
    return (daysOfWeekMask and dayBit) != 0
}

@JvmName("matchesDayOf")
internal fun matchesDay(
    schedule: PatrolScheduleEntity,
    dayOfWeek: DayOfWeek,
    date: String,
    holidays: Set<String>,
): Boolean = schedule.matchesDay(dayOfWeek, date, holidays)

/**
 * Whether the timestamp lies in the schedule's window [start, end) on a matching day. A window
 * whose end is at or before its start runs into the next day (equal minutes make 24 hours) and
 * belongs to the day it started on: a Friday 22:00-06:00 week window is active on Saturday at
 * 02:00.
 */
internal fun PatrolScheduleEntity.isActiveAt(
    timestampEpochMillis: Long,
    holidayDates: Set<String> = emptySet(),
    zoneId: ZoneId = ZoneId.systemDefault(),
): Boolean {
    val today = Instant.ofEpochMilli(timestampEpochMillis).atZone(zoneId).toLocalDate()
    return (-1L..0L).any { offset ->
        val day = today.plusDays(offset)
        val endDay = if (endMinuteOfDay <= startMinuteOfDay) day.plusDays(1) else day
        val startAt = day.atStartOfDay().plusMinutes(startMinuteOfDay.toLong())
            .atZone(zoneId).toInstant().toEpochMilli()
        val endAt = endDay.atStartOfDay().plusMinutes(endMinuteOfDay.toLong())
            .atZone(zoneId).toInstant().toEpochMilli()
        matchesDay(day.dayOfWeek, day.toString(), holidayDates) && timestampEpochMillis in startAt until endAt
    }
}

@JvmName("isActiveAtOf")
internal fun isActiveAt(
    schedule: PatrolScheduleEntity,
    timestampEpochMillis: Long,
    holidayDates: Set<String> = emptySet(),
    zoneId: ZoneId = ZoneId.systemDefault(),
): Boolean = schedule.isActiveAt(timestampEpochMillis, holidayDates, zoneId)

/**
 * The schedule a patrol started now belongs to: the first one whose window is open, else the
 * first one whose start is only its grace period away (an early start).
 */
internal fun selectCurrentSchedule(
    schedules: List<PatrolScheduleEntity>,
    holidayDates: Set<String>,
    now: Long = System.currentTimeMillis(),
    zoneId: ZoneId = ZoneId.systemDefault(),
): PatrolScheduleEntity? = schedules.firstOrNull { it.isActiveAt(now, holidayDates, zoneId) }
    ?: schedules.firstOrNull { isEarlyPatrolStart(it, holidayDates, now, zoneId) }

/**
 * Start minute of the schedule on that date. With random patrols it moves by 0 until
 * randomPatrolDurationMinutes minutes, the same for every call with the same schedule and date;
 * it may pass 1440, meaning the next day.
 */
internal fun randomPatrolStartMinute(schedule: PatrolScheduleEntity, date: LocalDate): Int {
    if (!schedule.randomPatrolEnabled) return schedule.startMinuteOfDay
    val random = Random(schedule.scheduleId * 31 + date.toEpochDay())
    return schedule.startMinuteOfDay + random.nextInt(schedule.randomPatrolDurationMinutes.coerceAtLeast(1))
}

private fun PatrolScheduleEntity.durationMinutes(): Int =
    if (endMinuteOfDay > startMinuteOfDay) endMinuteOfDay - startMinuteOfDay else DAY_MINUTES - startMinuteOfDay + endMinuteOfDay

/**
 * Whether the new window shares a day with this schedule and their minutes overlap, windows past
 * midnight included (22:00 for 3 h overlaps 00:30 for 1 h).
 */
internal fun PatrolScheduleEntity.overlaps(window: NewPatrolTimeWindow): Boolean {
    if ((daysOfWeekMask and window.kind.daysOfWeekMask()) == 0) return false
    val endMinute = startMinuteOfDay + durationMinutes()
    return (-1..1).any { dayShift ->
        val windowStart = window.startMinuteOfDay + dayShift * DAY_MINUTES
        windowStart < endMinute && startMinuteOfDay < windowStart + window.durationMinutes
    }
}

/**
 * "Holiday", "Sunday", "Saturday" or "Weekday" for today.
 */
internal fun Set<String>.currentPatrolDayType(): String {
    val today = LocalDate.now()
    return when {
        today.toString() in this -> "Holiday"
        today.dayOfWeek == DayOfWeek.SUNDAY -> "Sunday"
        today.dayOfWeek == DayOfWeek.SATURDAY -> "Saturday"
        else -> "Weekday"
    }
}

/**
 * The newest finished patrol with at least one scan (sessions come newest first); patrols still
 * running or ended without a scan are not shown.
 */
internal fun List<PatrolSessionEntity>.lastDisplayPatrol(scans: List<NfcScanEntity>): PatrolSessionEntity? {
    val scannedSessionIds = scans.map { it.patrolSessionId }.toSet()
    return firstOrNull { session ->
        session.status != PatrolSessionStatus.ACTIVE &&
            session.status != PatrolSessionStatus.SCHEDULED &&
            session.patrolSessionId in scannedSessionIds
    }
}
