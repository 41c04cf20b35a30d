package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.FloorMapDao
import si.bellezo.patrola.data.local.FloorMapPointDao
import si.bellezo.patrola.data.local.GpsTrackPointDao
import si.bellezo.patrola.data.local.GuardDao
import si.bellezo.patrola.data.local.HolidayCountryDao
import si.bellezo.patrola.data.local.HolidayDateDao
import si.bellezo.patrola.data.local.IssueReportDao
import si.bellezo.patrola.data.local.LoginLogDao
import si.bellezo.patrola.data.local.NfcScanDao
import si.bellezo.patrola.data.local.PatrolAlertDao
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolSessionDao
import si.bellezo.patrola.data.local.PatrolaDatabase

class PatrolRepository(
    private val database: PatrolaDatabase,
    private val appUserDao: AppUserDao,
    private val guardDao: GuardDao,
    private val checkpointDao: CheckpointDao,
    private val floorMapDao: FloorMapDao,
    private val floorMapPointDao: FloorMapPointDao,
    private val patrolScheduleDao: PatrolScheduleDao,
    private val patrolSessionDao: PatrolSessionDao,
    private val gpsTrackPointDao: GpsTrackPointDao,
    private val nfcScanDao: NfcScanDao,
    private val patrolAlertDao: PatrolAlertDao,
    private val issueReportDao: IssueReportDao,
    private val appSettingsDao: AppSettingsDao,
    private val holidayCountryDao: HolidayCountryDao,
    private val holidayDateDao: HolidayDateDao,
    private val loginLogDao: LoginLogDao,
) {
    /**
     * This is a one-shot read. The dashboard follows the live count through observeCount instead.
     */
    suspend fun pendingSyncCount(): Int = database.syncOutboxDao().count()

    /**
     * All checks must pass before cached config is used. These are Enterprise mode, a non-blank
     * sync token, a reason other than "device_not_enrolled", a recorded sync time and at least one
     * active schedule. A missing settings row returns false.
     */
    suspend fun canUseCachedEnterpriseConfig(): Boolean {
        val settings = appSettingsDao.getSettings() ?: return false
        if (settings.appMode != "Enterprise") return false
        if (settings.enterpriseSyncToken.isNullOrBlank()) return false
        if (settings.enterpriseSyncReason == "device_not_enrolled") return false
        if (settings.enterpriseSyncedAtEpochMillis == null) return false
        return patrolScheduleDao.getActiveSchedules().isNotEmpty()
    }

    fun observeDashboard(): Flow<PatrolDashboard> {
        val activeGuard = guardDao.observePrimaryGuard()
        // A missing settings row is replaced with default settings, so downstream code always
        // receives a value.
        val settings = appSettingsDao.observeSettings().map { it ?: AppSettingsEntity() }
        // If the settings have no holiday country code, "SI" is used. Switching countries cancels
        // the old holiday query.
        val holidayDates = settings.flatMapLatest { currentSettings ->
            holidayDateDao.observeHolidayDates(currentSettings?.holidayCountryCode ?: "SI")
        }
        // Ticks once a second and never completes. As a cold flow, each of the three combines
        // below starts its own ticker. The reminder, the active schedule and the upcoming schedule
        // are therefore re-evaluated every second even when no data changes.
        val now = flow {
            while (true) {
                emit(System.currentTimeMillis())
                kotlinx.coroutines.delay(1_000)
            }
        }
        // The settings are paired with the candidate so the dashboard carries the exact settings
        // this reminder was computed from.
        val reminder = combine(
            patrolScheduleDao.observeActiveSchedules(),
            settings,
            holidayDates,
            now,
            patrolSessionDao.observeAllSessions(),
        ) { schedules, currentSettings, holidays, clock, sessions ->
            currentSettings to patrolReminderForSchedules(schedules, sessions, currentSettings, holidays, clock)
        }
        val schedule = combine(
            patrolScheduleDao.observeActiveSchedules(),
            settings,
            holidayDates,
            now,
        ) { schedules, currentSettings, holidays, clock ->
            activePatrolScheduleForSchedules(schedules, currentSettings, holidays, clock)
        }
        val session = patrolSessionDao.observeActiveSession()
        val latestSession = patrolSessionDao.observeLatestSession()
        val allSessions = patrolSessionDao.observeAllSessions()
        val scans = nfcScanDao.observeAllScans()
        val floorMaps = floorMapDao.observeActiveFloorMaps()
        val floorMapPoints = floorMapPointDao.observeAllPoints()
        // Repeated emissions of an equal report list are dropped, so they don't rebuild the
        // dashboard.
        val issueReports = issueReportDao.observeAllIssueReports().distinctUntilChanged()
        // During an active session, the progress covers checkpoint details from every schedule.
        // Otherwise it covers only the current schedule's, and -1 is passed when no schedule is
        // active.
        val checkpointDetails = combine(
            schedule,
            session,
        ) { activeSchedule, activeSession -> activeSchedule to activeSession }
            .flatMapLatest { (activeSchedule, activeSession) ->
                if (activeSession != null) patrolScheduleDao.observeAllScheduleCheckpointDetails()
                else patrolScheduleDao.observeScheduleCheckpointDetails(activeSchedule?.id ?: -1)
            }
        // FlatMapLatest drops the previous session's query when the active session changes. With
        // no session, the scanned set is empty.
        val scannedCheckpointIds = session.flatMapLatest { currentSession ->
            if (currentSession == null) flowOf(emptySet())
            else nfcScanDao.observeScannedCheckpointIds(currentSession.id).map { it.toSet() }
        }
        val gpsTrackPointCount = session.flatMapLatest { currentSession ->
            if (currentSession == null) flowOf(0)
            else gpsTrackPointDao.observePointCountBySession(currentSession.id)
        }
        val gpsTrackPoints = session.flatMapLatest { currentSession ->
            if (currentSession == null) flowOf(emptyList())
            else gpsTrackPointDao.observePointsBySession(currentSession.id)
        }
        val latestGpsSample = session.flatMapLatest { currentSession ->
            if (currentSession == null) flowOf(null)
            else gpsTrackPointDao.observeLatestPoint(currentSession.id)
        }
        // Combine emits only after every source has emitted at least once, so the dashboard stays
        // silent until all of its sources have produced a first value.
        val core = combine(
            activeGuard,
            schedule,
            checkpointDetails,
            scannedCheckpointIds,
            session,
        ) { guard, activeSchedule, details, scanned, activeSession ->
            PatrolDashboard(
                activeGuard = guard,
                activeSchedule = activeSchedule,
                checkpointProgress = details.toProgress(scanned),
                activeSession = activeSession,
            )
        }
        // Each further source fills in one more part of the dashboard.
        return core
            .combine(gpsTrackPointCount) { dashboard, count -> dashboard.copy(gpsTrackPointCount = count) }
            .combine(gpsTrackPoints) { dashboard, points -> dashboard.copy(gpsTrackPoints = points) }
            .combine(latestGpsSample) { dashboard, sample -> dashboard.copy(latestGpsPoint = sample) }
            .combine(latestSession) { dashboard, latest -> dashboard.copy(latestSession = latest) }
            .combine(allSessions) { dashboard, sessions -> dashboard.copy(sessions = sessions) }
            .combine(scans) { dashboard, allScans -> dashboard.copy(scans = allScans) }
            .combine(settings) { dashboard, currentSettings -> dashboard.copy(appSettings = currentSettings) }
            .combine(floorMaps) { dashboard, maps -> dashboard.copy(floorMaps = maps) }
            .combine(floorMapPoints) { dashboard, points -> dashboard.copy(floorMapPoints = points) }
            .combine(issueReports) { dashboard, reports -> dashboard.copy(issueReports = reports) }
            .combine(holidayDates) { dashboard, holidays -> dashboard.copy(holidayDates = holidays) }
            .combine(database.syncOutboxDao().observeCount()) { dashboard, count ->
                dashboard.copy(pendingSyncCount = count)
            }
            .combine(reminder) { dashboard, (reminderSettings, candidate) ->
                dashboard.copy(patrolReminder = candidate, patrolReminderSettings = reminderSettings)
            }
            .combine(
                combine(
                    patrolScheduleDao.observeActiveSchedules(),
                    holidayDates,
                    now,
                ) { schedules, holidays, clock ->
                    upcomingPatrolScheduleForSchedules(schedules, holidays, clock)
                }
            ) { dashboard, upcoming -> dashboard.copy(upcomingSchedule = upcoming) }
    }

    companion object {
        private val uploadMutex = Mutex()
        private val nfcUploadMutex = Mutex()
    }
}
