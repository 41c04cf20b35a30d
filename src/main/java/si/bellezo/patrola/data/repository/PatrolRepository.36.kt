package si.bellezo.patrola.data.repository

import java.time.ZoneId
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.GuardDao
import si.bellezo.patrola.data.local.PatrolAlertDao
import si.bellezo.patrola.data.local.PatrolAlertEntity
import si.bellezo.patrola.data.local.PatrolAlertType
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity

class PatrolRepository(
    private val guardDao: GuardDao,
    private val patrolScheduleDao: PatrolScheduleDao,
    private val patrolAlertDao: PatrolAlertDao,
    private val appSettingsDao: AppSettingsDao
) {

    /**
     * createDefaultSchedule: creates a whole-day, every-day route for the primary guard, inherits the
     * required scan order from app settings, and returns the stored row.
     */
    private suspend fun createDefaultSchedule(now: Long): PatrolScheduleEntity {
        // With no primary guard this is null, and the schedule is stored without a guard.
        val defaultGuardId = observePrimaryGuardSnapshot(guardDao)?.guardId
        // Falls back to defaults when no settings row exists, so the scan order is never missing.
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // The window 0 to 1439 covers every minute of the day (23 × 60 + 59 = 1439). A mask of 127
        // sets all seven low bits (0b1111111), one bit for each weekday. A required count of 0
        // means no minimum number of checkpoints is set.
        val createdId = patrolScheduleDao.insertSchedule(
            PatrolScheduleEntity(
                scheduleName = "Patrol Route",
                guardId = defaultGuardId,
                startMinuteOfDay = 0,
                endMinuteOfDay = 1439,
                activeDaysMask = 127,
                requiredCheckpointCount = 0,
                requiredScanOrder = settings.nfcRequiredScanOrder,
                updatedAtEpochMillis = now,
                createdAtEpochMillis = now
            )
        )
        // Reads the row back by the returned id so stored values are what gets returned, and
        // throws if it cannot be found.
        return patrolScheduleDao.getScheduleById(createdId)
            ?: error("Created schedule could not be loaded.")
    }

    /**
     * isWithinScheduleWindow: thin wrapper around timezone-aware boundary checks.
     */
    private fun isWithinScheduleWindow(
        timestampEpochMillis: Long,
        schedule: PatrolScheduleEntity,
        holidayDates: Set<String> = emptySet(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        // By default no holidays are excluded and the device's time zone decides the day and
        // minute.
        return isActiveAt(
            schedule = schedule,
            timestampEpochMillis = timestampEpochMillis,
            holidayDates = holidayDates,
            zoneId = zoneId
        )
    }

    /**
     * createWrongLocationAlert: persists a wrong-location scan alert for the active session.
     */
    private suspend fun createWrongLocationAlert(activeSession: PatrolSessionEntity, message: String) {
        // The alert's time is the moment of insertion, not the session's own time.
        patrolAlertDao.insertAlert(
            PatrolAlertEntity(
                sessionId = activeSession.patrolSessionId,
                alertType = PatrolAlertType.WRONG_LOCATION_SCAN,
                alertMessage = message,
                createdAtEpochMillis = System.currentTimeMillis()
            )
        )
    }

    companion object
}
