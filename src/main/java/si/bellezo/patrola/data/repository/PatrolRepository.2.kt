package si.bellezo.patrola.data.repository

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.FloorMapDao
import si.bellezo.patrola.data.local.FloorMapPointDao
import si.bellezo.patrola.data.local.GuardDao
import si.bellezo.patrola.data.local.HolidayCountryDao
import si.bellezo.patrola.data.local.IssueReportDao
import si.bellezo.patrola.data.local.LoginLogDao
import si.bellezo.patrola.data.local.NfcScanDao
import si.bellezo.patrola.data.local.NfcScanEntity
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolSessionDao
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.data.local.ScheduleCheckpointDetails
import si.bellezo.patrola.guardStartupSyncReason
import si.bellezo.patrola.sync.PatrolSyncScheduler

/**
 * Reads and prepares patrol data through the DAOs and merges it into one admin dashboard stream.
 */
class PatrolRepository(
    private val database: PatrolaDatabase,
    private val appUserDao: AppUserDao,
    private val guardDao: GuardDao,
    private val checkpointDao: CheckpointDao,
    private val floorMapDao: FloorMapDao,
    private val floorMapPointDao: FloorMapPointDao,
    private val patrolScheduleDao: PatrolScheduleDao,
    private val patrolSessionDao: PatrolSessionDao,
    private val nfcScanDao: NfcScanDao,
    private val issueReportDao: IssueReportDao,
    private val appSettingsDao: AppSettingsDao,
    private val holidayCountryDao: HolidayCountryDao,
    private val loginLogDao: LoginLogDao
) {

    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeAdminDashboard(): Flow<AdminDashboard> {
        // With no stored settings row, a default entity is used, so downstream code never gets
        // null settings.
        val settingsFlow = appSettingsDao.observeSettings().map { settings -> settings ?: AppSettingsEntity() }
        val floorMapsFlow = floorMapDao.observeActiveFloorMaps()
        val floorMapPointsFlow = floorMapPointDao.observeAllPoints()
        // flatMapLatest drops the holiday query for the old country code as soon as the code
        // changes.
        val holidayDatesFlow = settingsFlow.flatMapLatest { settings ->
            holidayCountryDao.observeHolidayDates(settings.holidayCountryCode)
        }
        val latestSessionFlow = patrolSessionDao.observeLatestSession()
        val reportSessionsFlow = patrolSessionDao.observeAllSessions()
        // With no session, an empty list is emitted so the combines below still produce a value.
        val latestSessionScansFlow = latestSessionFlow.flatMapLatest { session ->
            if (session == null) flowOf(emptyList()) else nfcScanDao.observeScansForSession(session.id)
        }
        // Checkpoints come from the session's schedule, so they stay empty while no session
        // exists.
        val latestSessionCheckpointDetailsFlow = latestSessionFlow.flatMapLatest { session ->
            if (session == null) flowOf(emptyList()) else patrolScheduleDao.observeScheduleCheckpointDetails(session.scheduleId)
        }
        // Name of the user or guard who ran the latest session
        val latestSessionUserNameFlow = combine(
            latestSessionFlow,
            appUserDao.observeActiveUsers(),
            guardDao.observeActiveGuards()
        ) { session, users, guards ->
            session?.let { latest ->
                users.firstOrNull { it.id == latest.userId }?.displayName
                    ?: guards.firstOrNull { it.id == latest.guardId }?.name
            }
        }
        // Each schedule checkpoint is turned into a report status using the latest session's
        // scans.
        val latestSessionCheckpointsFlow = combine(
            latestSessionCheckpointDetailsFlow,
            latestSessionScansFlow
        ) { checkpointDetails: List<ScheduleCheckpointDetails>, scans: List<NfcScanEntity> ->
            checkpointDetails.toReportStatus(scans)
        }
        // Only equal consecutive lists are skipped before grouping; each new list is grouped by
        // session id.
        val reportScansBySessionIdFlow = nfcScanDao.observeAllScans()
            .distinctUntilChanged()
            .map { scans -> scans.groupBy { it.sessionId } }
        val reportIssuesBySessionIdFlow = issueReportDao.observeAllIssueReports()
            .distinctUntilChanged()
            .map { issues -> issues.groupBy { it.sessionId } }
        val reportCheckpointsByScheduleIdFlow = patrolScheduleDao.observeReportCheckpointDetails()
            .distinctUntilChanged()
            .map { details -> details.groupBy { it.scheduleId } }
        // A user match wins over a guard match; the value is null when neither is active.
        val reportUserNamesBySessionIdFlow = combine(
            reportSessionsFlow,
            appUserDao.observeActiveUsers(),
            guardDao.observeActiveGuards()
        ) { sessions, users, guards ->
            sessions.associate { session ->
                session.id to (
                    users.firstOrNull { it.id == session.userId }?.displayName
                        ?: guards.firstOrNull { it.id == session.guardId }?.name
                    )
            }
        }

        // combine emits nothing until every source has emitted once. Each report session is
        // rebuilt, then its scans are attached before checkpoints, because the checkpoint status
        // reads it.scans. When latestSession is null, the scan, name and checkpoint steps leave it
        // null.
        return combine(
            appUserDao.observeActiveUsers(),
            checkpointDao.observeOrderedCheckpointDetails(),
            patrolScheduleDao.observeActiveSchedules(),
            settingsFlow
        ) { users, checkpoints, schedules, settings ->
            AdminDashboard(
                users = users,
                checkpoints = checkpoints,
                schedules = schedules,
                settings = settings
            )
        }.combine(latestSessionFlow) { dashboard, session ->
            dashboard.copy(latestSession = session?.let { LatestGuardSession(session = it) })
        }.combine(latestSessionScansFlow) { dashboard, scans ->
            dashboard.copy(latestSession = dashboard.latestSession?.copy(scans = scans))
        }.combine(latestSessionUserNameFlow) { dashboard, userName ->
            dashboard.copy(latestSession = dashboard.latestSession?.copy(userName = userName))
        }.combine(latestSessionCheckpointsFlow) { dashboard, checkpoints ->
            dashboard.copy(latestSession = dashboard.latestSession?.copy(checkpoints = checkpoints))
        }.combine(reportSessionsFlow) { dashboard, sessions ->
            dashboard.copy(reportSessions = sessions.map { ReportPatrolSession(session = it) })
        }.combine(reportScansBySessionIdFlow) { dashboard, scansBySessionId ->
            dashboard.copy(
                reportSessions = dashboard.reportSessions.map {
                    // Sessions without scans get an empty list, never null.
                    it.copy(scans = scansBySessionId[it.session.id].orEmpty())
                }
            )
        }.combine(reportIssuesBySessionIdFlow) { dashboard, issuesBySessionId ->
            dashboard.copy(
                reportSessions = dashboard.reportSessions.map {
                    it.copy(issues = issuesBySessionId[it.session.id].orEmpty())
                }
            )
        }.combine(reportCheckpointsByScheduleIdFlow) { dashboard, checkpointsByScheduleId ->
            dashboard.copy(
                reportSessions = dashboard.reportSessions.map {
                    // A schedule with no report checkpoints gives an empty list before the status
                    // is applied.
                    it.copy(
                        checkpoints = checkpointsByScheduleId[it.session.scheduleId].orEmpty().toReportStatus(it.scans)
                    )
                }
            )
        }.combine(reportUserNamesBySessionIdFlow) { dashboard, userNamesBySessionId ->
            dashboard.copy(
                reportSessions = dashboard.reportSessions.map {
                    it.copy(userName = userNamesBySessionId[it.session.id])
                }
            )
        }.combine(loginLogDao.observeRecentLoginLogs().distinctUntilChanged()) { dashboard, loginLogs ->
            dashboard.copy(loginLogs = loginLogs)
        }.combine(floorMapsFlow) { dashboard, floorMaps ->
            dashboard.copy(floorMaps = floorMaps)
        }.combine(floorMapPointsFlow) { dashboard, floorMapPoints ->
            dashboard.copy(floorMapPoints = floorMapPoints)
        }.combine(holidayCountryDao.observeCountries()) { dashboard, countries ->
            dashboard.copy(availableHolidayCountries = countries)
        }.combine(holidayDatesFlow) { dashboard, holidayDates ->
            dashboard.copy(holidayDates = holidayDates)
        }
    }

    /**
     * Runs in this order: mode switch, default settings, demo cleanup, schedule rename, then sync
     * registration. The sync is registered after the stored state is ready.
     */
    suspend fun ensureStartupState() {
        // A fresh install has no settings row, so the mode switch is skipped and
        // ensureDefaultSettings creates it.
        val existingSettings = appSettingsDao.getSettings()
        // Existing installs outside Enterprise mode are switched to Enterprise
        if (existingSettings != null && !existingSettings.appMode.equals("Enterprise", ignoreCase = true)) {
            // True if any one of the four enterprise fields is non-blank.
            val hasOrganization = !existingSettings.enterpriseSyncToken.isNullOrBlank() ||
                !existingSettings.enterprisePhoneId.isNullOrBlank() ||
                !existingSettings.enterpriseCompanyId.isNullOrBlank() ||
                !existingSettings.enterpriseLocationId.isNullOrBlank()
            // The previous appMode goes to guardStartupSyncReason before it is overwritten here.
            appSettingsDao.upsertSettings(
                existingSettings.copy(
                    appMode = "Enterprise",
                    enterpriseSyncReason = guardStartupSyncReason(
                        existingSettings.appMode,
                        hasOrganization,
                        existingSettings.enterpriseSyncReason
                    )
                )
            )
        }
        ensureDefaultSettings()
        removeSeedDemoData()
        patrolScheduleDao.renameLegacyDefaultSchedules()
        PatrolSyncScheduler.register(database.applicationContext)
    }

    private suspend fun removeSeedDemoData() {
        // All three deactivations share one timestamp.
        val now = System.currentTimeMillis()
        guardDao.deactivateSeedDemoGuards(now)
        checkpointDao.deactivateSeedDemoCheckpoints(now)
        patrolScheduleDao.deactivateSeedDemoSchedules(now)
    }
}
