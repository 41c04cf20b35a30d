package si.bellezo.patrola.data.repository

import androidx.room.withTransaction
import kotlinx.coroutines.flow.first
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.GuardDao
import si.bellezo.patrola.data.local.HolidayDateDao
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolSessionDao
import si.bellezo.patrola.data.local.PatrolSessionEntity
import si.bellezo.patrola.data.local.PatrolSessionStatus
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.isEarlyPatrolStart
import si.bellezo.patrola.patrolStartAllowed

class PatrolRepository(
    private val database: PatrolaDatabase,
    private val guardDao: GuardDao,
    private val checkpointDao: CheckpointDao,
    private val patrolScheduleDao: PatrolScheduleDao,
    private val patrolSessionDao: PatrolSessionDao,
    private val appSettingsDao: AppSettingsDao,
    private val holidayDateDao: HolidayDateDao
) {
    suspend fun startPatrol(
        startedByUserId: Long?,
        phoneIdentity: PhoneIdentity
    ) {
        // Check and insert share one transaction, so two concurrent starts cannot both pass the
        // active-session check and insert.
        database.withTransaction {
            // Only one patrol session may be active at a time.
            if (patrolSessionDao.observeActiveSessionSnapshot() != null) return@withTransaction
            val guard = guardDao.observePrimaryGuardSnapshot()
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            val holidayDates = holidayDateDao.observeHolidayDatesForCountry(settings.countryCode.cleanCountryCode())
                .first()
                .toSet()
            val schedules = patrolScheduleDao.getActiveSchedules()
            val currentSchedule = selectCurrentSchedule(schedules, holidayDates)
            // One timestamp serves the window check and every time field, so they always agree.
            val now = System.currentTimeMillis()
            // Throws IllegalStateException outside the allowed window, which rolls back the
            // transaction, so no session is stored.
            check(
                patrolStartAllowed(
                    restrictStartToSchedule = settings.restrictStartToSchedule,
                    schedules = schedules,
                    holidayDates = holidayDates,
                    nowEpochMillis = now
                )
            ) {
                "Patrol can only start within the scheduled time window."
            }
            // Blank phone identity fields get fixed defaults; with no current schedule the session
            // counts as within the window and not early.
            patrolSessionDao.insertSession(
                PatrolSessionEntity(
                    startedByUserId = startedByUserId,
                    scheduleId = currentSchedule?.scheduleId,
                    guardId = guard?.guardId,
                    phoneId = phoneIdentity.phoneId.cleanOptional() ?: "unknown-phone",
                    phoneName = phoneIdentity.phoneName.cleanOptional() ?: "Patrola phone",
                    appMode = phoneIdentity.appMode.cleanOptional() ?: "Enterprise",
                    sessionStatus = PatrolSessionStatus.ACTIVE,
                    startedAtEpochMillis = now,
                    endedAtEpochMillis = null,
                    startedWithinScheduleWindow = currentSchedule?.let { schedule ->
                        isWithinScheduleWindow(now, schedule, holidayDates)
                    } ?: true,
                    startedEarly = currentSchedule?.let {
                        isEarlyPatrolStart(
                            schedule = it,
                            holidayDates = holidayDates,
                            startedAtMillis = now
                        )
                    } ?: false,
                    exportedToTrueNas = false,
                    exportedToEnterprise = false,
                    createdAtEpochMillis = now,
                    updatedAtEpochMillis = now
                )
            )
            // Runs inside the transaction, so if it throws, the new session is rolled back.
            syncEnterprisePatrolActivityIfConfigured()
        }
    }

    /**
     * Normalizing first lets differently formatted reads of the same tag match; null when nothing
     * matches.
     */
    suspend fun checkpointIdForTag(tagUid: String): Long? =
        checkpointDao.getActiveCheckpointByTagUid(tagUid.toNormalizedTagUid())?.checkpointId

}
