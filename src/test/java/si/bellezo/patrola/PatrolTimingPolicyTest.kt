package si.bellezo.patrola

import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import si.bellezo.patrola.data.local.PatrolScheduleEntity

// Start-window rules at fixed times (the repository's jobs read the clock). 2025-03-07 is a Friday.
class PatrolTimingPolicyTest {
    private val zone = ZoneOffset.UTC
    private val weekNight = schedule(startMinute = 22 * 60, endMinute = 6 * 60, daysMask = 31)
    private val sundayHoliday = schedule(startMinute = 8 * 60, endMinute = 10 * 60, daysMask = 64)

    private fun schedule(startMinute: Int, endMinute: Int, daysMask: Int) = PatrolScheduleEntity(
        name = "Patrol",
        startMinuteOfDay = startMinute,
        endMinuteOfDay = endMinute,
        daysOfWeekMask = daysMask,
        createdAtEpochMillis = 0,
        updatedAtEpochMillis = 0,
    )

    private fun at(time: String) = LocalDateTime.parse(time).atZone(zone).toInstant().toEpochMilli()

    private fun allowed(schedule: PatrolScheduleEntity, time: String, holidays: Set<String> = emptySet()) =
        patrolStartAllowed(restricted = true, schedules = listOf(schedule), holidays = holidays, now = at(time), zone = zone)

    @Test
    fun windowPastMidnightBelongsToTheDayItStarted() {
        assertTrue(allowed(weekNight, "2025-03-07T23:30"))
        assertTrue(allowed(weekNight, "2025-03-08T05:59"))
        assertFalse(allowed(weekNight, "2025-03-08T06:00"))
        // Saturday night's window is not a week window, so Sunday 02:00 is outside.
        assertFalse(allowed(weekNight, "2025-03-09T02:00"))
        // Before the start is refused when restricted, but counts as an early start within grace.
        assertFalse(allowed(weekNight, "2025-03-07T21:55"))
        assertTrue(isEarlyPatrolStart(weekNight, emptySet(), at("2025-03-07T21:55"), zone))
    }

    @Test
    fun holidayRunsTheSundayScheduleInsteadOfTheWeekOne() {
        val holiday = setOf("2025-03-07")
        assertTrue(allowed(sundayHoliday, "2025-03-07T09:00", holiday))
        assertFalse(allowed(sundayHoliday, "2025-03-07T09:00"))
        assertFalse(allowed(weekNight, "2025-03-07T23:00", holiday))
    }
}
