/*
 * Serves as the patrol app's data gateway: Room DAOs hold the local state, and HTTP helpers
 * exchange org.json payloads with an enterprise Sync API and a public holiday service. The read
 * side builds two long chains of combined Flows, one for the guard dashboard and one for the admin
 * dashboard. These chains re-emit whenever a source table, the settings row or the 30-second clock
 * changes. The write side validates input, updates entities through the DAOs and, in Enterprise
 * mode, marks the settings row as pending sync or queues outbox revisions; multi-table writes run
 * inside database.withTransaction. Pairing provisions the phone, uploads existing local activity
 * and then imports the web configuration (settings, users, checkpoints, maps, schedules) in one
 * transaction, which is guarded by an optimistic check on the settings' updatedAt value. Two
 * companion mutexes serialize the activity upload and the NFC checkpoint upload across all
 * repository instances.
 */
package si.bellezo.patrola.data.repository

import android.content.Context
import androidx.room.withTransaction
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import si.bellezo.patrola.PatrolMapCoordinateSource
import si.bellezo.patrola.canReconnectEnterpriseHistory
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.AppUserEntity
import si.bellezo.patrola.data.local.AppUserRole
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.CheckpointEntity
import si.bellezo.patrola.data.local.DeviceUserMode
import si.bellezo.patrola.data.local.FloorMapDao
import si.bellezo.patrola.data.local.FloorMapEntity
import si.bellezo.patrola.data.local.FloorMapPointDao
import si.bellezo.patrola.data.local.FloorMapPointEntity
import si.bellezo.patrola.data.local.GpsTrackPointDao
import si.bellezo.patrola.data.local.GpsTrackPointEntity
import si.bellezo.patrola.data.local.GuardDao
import si.bellezo.patrola.data.local.GuardEntity
import si.bellezo.patrola.data.local.HolidayCountryDao
import si.bellezo.patrola.data.local.HolidayCountryEntity
import si.bellezo.patrola.data.local.HolidayDateDao
import si.bellezo.patrola.data.local.HolidayDateEntity
import si.bellezo.patrola.data.local.IssueReportDao
import si.bellezo.patrola.data.local.IssueReportEntity
import si.bellezo.patrola.data.local.LoginLogDao
import si.bellezo.patrola.data.local.LoginLogEntity
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.local.NfcScanDao
import si.bellezo.patrola.data.local.NfcScanEntity
import si.bellezo.patrola.data.local.PatrolAlertDao
import si.bellezo.patrola.data.local.PatrolAlertEntity
import si.bellezo.patrola.data.local.PatrolAlertType
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.PatrolSessionDao
import si.bellezo.patrola.data.local.PatrolSessionEntity
import si.bellezo.patrola.data.local.PatrolSessionStatus
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.data.local.ScheduleCheckpointDetails
import si.bellezo.patrola.data.local.ScheduleCheckpointEntity
import si.bellezo.patrola.data.local.UserLoginMethod
import si.bellezo.patrola.guardStartupSyncReason
import si.bellezo.patrola.isEarlyPatrolStart
import si.bellezo.patrola.localization.GuardTranslations
import si.bellezo.patrola.patrolStartAllowed
import si.bellezo.patrola.report.PeriodicReportScheduler
import si.bellezo.patrola.security.PasswordHashes
import si.bellezo.patrola.selectPatrolMapCoordinates
import si.bellezo.patrola.shortCompanyName
import si.bellezo.patrola.sync.PatrolSyncScheduler

/**
 * Reads and prepares patrol data through the DAOs and merges it into one admin dashboard stream.
 * Holds the database next to its DAOs so that multi-table imports can run inside one Room
 * transaction.
 */
class PatrolRepository(
    internal val database: PatrolaDatabase,
    internal val appUserDao: AppUserDao,
    internal val guardDao: GuardDao,
    internal val checkpointDao: CheckpointDao,
    internal val floorMapDao: FloorMapDao,
    internal val floorMapPointDao: FloorMapPointDao,
    internal val patrolScheduleDao: PatrolScheduleDao,
    internal val patrolSessionDao: PatrolSessionDao,
    internal val gpsTrackPointDao: GpsTrackPointDao,
    internal val nfcScanDao: NfcScanDao,
    internal val patrolAlertDao: PatrolAlertDao,
    internal val issueReportDao: IssueReportDao,
    internal val appSettingsDao: AppSettingsDao,
    internal val holidayCountryDao: HolidayCountryDao,
    internal val holidayDateDao: HolidayDateDao,
    internal val loginLogDao: LoginLogDao,
) {
    /**
     * Takes every DAO from the same PatrolaDatabase, so DAO calls made inside
     * database.withTransaction share that database's transaction. The primary constructor also
     * accepts each DAO separately.
     */
    constructor(database: PatrolaDatabase) : this(
        database, database.appUserDao(), database.guardDao(), database.checkpointDao(), database.floorMapDao(),
        database.floorMapPointDao(), database.patrolScheduleDao(), database.patrolSessionDao(), database.gpsTrackPointDao(),
        database.nfcScanDao(), database.patrolAlertDao(), database.issueReportDao(), database.appSettingsDao(),
        database.holidayCountryDao(), database.holidayDateDao(), database.loginLogDao(),
    )

    /**
     * Opens the database from the application context rather than from whatever component context
     * the caller passes in.
     */
    constructor(context: Context) : this(PatrolaDatabase.getInstance(context.applicationContext))

    /**
     * One-shot count of outbox rows still waiting for upload; the dashboard uses observeCount
     * instead, to follow the same count live.
     */
    suspend fun pendingSyncCount(): Int = database.syncOutboxDao().count()

    /**
     * True only when every condition holds: a settings row exists, the mode equals "Enterprise"
     * exactly (case-sensitive here), a non-blank sync token is stored, the device was not
     * un-enrolled, a previous sync time is recorded, and at least one active schedule is stored.
     * Any single failure returns false without reading further.
     */
    suspend fun canUseCachedEnterpriseConfig(): Boolean {
        val settings = appSettingsDao.getSettings() ?: return false
        if (settings.appMode != "Enterprise") return false
        if (settings.enterpriseSyncToken.isNullOrBlank()) return false
        if (settings.enterpriseSyncReason == "device_not_enrolled") return false
        if (settings.enterpriseSyncedAtEpochMillis == null) return false
        return patrolScheduleDao.getActiveSchedules().isNotEmpty()
    }

    /**
     * Builds the guard dashboard from about twenty sources. The first combine emits only after all
     * five of its sources have emitted once, and each later .combine step waits for its own
     * source's first value, so the first dashboard appears only once every source has produced
     * something. After that, any single source change re-runs the whole chain with the latest
     * values of all the others.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeDashboard(): Flow<PatrolDashboard> {
        // Primary guard row; it fills PatrolDashboard.activeGuard in the core step below.
        val activeGuard = guardDao.observePrimaryGuard()
        // This settings flow feeds the holiday query, the reminder, the schedule selector and the
        // settings step of the chain; each of those consumers collects it on its own.
        val settings: Flow<AppSettingsEntity> = DashboardSettingsFlow(appSettingsDao.observeSettings())
        // The country code is cleaned ("SI" when unusable). Switching countries cancels
        // the old holiday query.
        val holidayDates = settings.transformLatest { currentSettings ->
            transformHolidayDates(currentSettings, this)
        }
        // Ticks every 30 seconds and never completes. As a cold flow, each of the three combines
        // below starts its own ticker. The reminder, the active schedule and the start rule
        // are therefore re-evaluated every 30 seconds even when no data changes.
        val now = flow {
            // The collector of this flow is handed to ClockFlow, which emits the clock values that
            // drive the reminder, the schedule and the start rule.
            ClockFlow()(this)
        }
        // Any change in the five inputs, including a session being inserted or finished, re-runs
        // ReminderFlowCombiner. Its candidate is applied near the end of the chain by
        // withNextStart.
        val reminder = combine(
            patrolScheduleDao.observeActiveSchedules(),
            settings,
            holidayDates,
            now,
            patrolSessionDao.observeAllSessions(),
        ) { schedules, currentSettings, holidays, clock, sessions ->
            ReminderFlowCombiner().combine(schedules, currentSettings, holidays, clock, sessions)
        }
        // Sessions are not an input here, so the selected schedule changes only when schedules,
        // settings, holidays or the clock change. Its value feeds both ProgressScheduleId and the
        // core dashboard.
        val schedule = combine(
            patrolScheduleDao.observeActiveSchedules(),
            settings,
            holidayDates,
            now,
        ) { schedules, currentSettings, holidays, clock ->
            CurrentScheduleSelector()(schedules, currentSettings, holidays, clock)
        }
        // Active session: it decides which schedule's checkpoints are shown, and it drives the
        // per-session scan and GPS queries below.
        val session = patrolSessionDao.observeActiveSession()
        // Latest session, which may already be finished; it is applied by its own chain step,
        // separate from the active session.
        val latestSession = patrolSessionDao.observeLatestSession()
        val allSessions = patrolSessionDao.observeAllSessions()
        val scans = nfcScanDao.observeAllScans()
        val floorMaps = floorMapDao.observeActiveFloorMaps()
        val floorMapPoints = floorMapPointDao.observeAllPoints()
        // Room re-emits a query whenever its table is written. distinctUntilChanged drops repeats
        // with an equal list, so an unchanged report list does not rebuild the dashboard.
        val issueReports = issueReportDao.observeAllIssueReports().distinctUntilChanged()
        // During an active session, the progress covers the session's schedule. Otherwise it
        // covers only the current schedule's, and it is empty when no schedule is active.
        val checkpointDetails = combine(
            schedule,
            session,
        ) { activeSchedule, activeSession -> ProgressScheduleId()(activeSchedule, activeSession) }
            .transformLatest { scheduleId -> transformCheckpointDetails(scheduleId, this) }
        // transformLatest drops the previous session's query when the active session changes.
        // With no session, the scanned set is empty.
        val scannedCheckpointIds = session.transformLatest { currentSession ->
            transformSessionScans(currentSession, this)
        }
        // Track point count for the active session. transformLatest cancels the previous session's
        // count query as soon as the session changes.
        val gpsTrackPointCount = session.transformLatest { currentSession ->
            transformPointCount(currentSession, this)
        }
        // Full list of track points for the active session, re-queried per session in the same way
        // as the count.
        val gpsTrackPoints = session.transformLatest { currentSession ->
            transformPointList(currentSession, this)
        }
        // Most recent GPS sample of the active session; it is applied to the dashboard by
        // ObserveDashboardWithGps.
        val latestGpsSample = session.transformLatest { currentSession ->
            transformLatestPoint(currentSession, this)
        }
        // Builds the base dashboard. toProgress marks each required checkpoint as scanned when its
        // id is in the scanned set. Example: details for checkpoints 3 and 5 with scanned {5} give
        // progress [3 not scanned, 5 scanned], in the order the details list has.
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
                requiredCheckpoints = details.toProgress(scanned),
                activeSession = activeSession,
            )
        }
        // Each further source fills in one more part of the dashboard.
        return core
            .combine(gpsTrackPointCount) { dashboard, count -> dashboard.withGpsTrackPointCount(count) }
            .combine(gpsTrackPoints) { dashboard, points -> dashboard.withGpsTrackPoints(points) }
            .combine(latestGpsSample) { dashboard, sample -> ObserveDashboardWithGps()(dashboard, sample) }
            .combine(latestSession) { dashboard, latest -> ObserveDashboardWithLatestSession()(dashboard, latest) }
            .combine(allSessions) { dashboard, sessions -> ObserveDashboardWithSessions()(dashboard, sessions) }
            .combine(scans) { dashboard, allScans -> ObserveDashboardStatus()(dashboard, allScans) }
            .combine(settings) { dashboard, currentSettings -> ObserveDashboardWithSettings()(dashboard, currentSettings) }
            .combine(floorMaps) { dashboard, maps -> ObserveDashboardWithFloorMaps()(dashboard, maps) }
            .combine(floorMapPoints) { dashboard, points -> dashboard.withFloorMapPoints(points) }
            .combine(issueReports) { dashboard, reports -> dashboard.withIssueReports(reports) }
            .combine(holidayDates) { dashboard, holidays -> dashboard.withDayType(holidays) }
            .combine(database.syncOutboxDao().observeCount()) { dashboard, count ->
                dashboard.withPendingSyncCount(count)
            }
            .combine(reminder) { dashboard, candidate ->
                dashboard.withNextStart(candidate)
            }
            .combine(
                combine(
                    patrolScheduleDao.observeActiveSchedules(),
                    holidayDates,
                    now,
                ) { schedules, holidays, clock ->
                    isPatrolStartAllowed(schedules, holidays, clock)
                }
            ) { dashboard, allowed -> dashboard.withStartAllowed(allowed) }
    }

    /**
     * Builds the admin dashboard. Its report sections are indexed by session id and its
     * latest-session sections by the most recent session; each per-session query is cancelled and
     * restarted with transformLatest when the latest session changes. Like the guard dashboard, it
     * emits only after every source has emitted once.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeAdminDashboard(): Flow<AdminDashboard> {
        // AdminSettingsFlow wraps the observed settings row. The holiday dates and the base
        // dashboard are both derived from this flow.
        val settingsFlow = AdminSettingsFlow(appSettingsDao.observeSettings())
        val floorMapsFlow = floorMapDao.observeActiveFloorMaps()
        val floorMapPointsFlow = floorMapPointDao.observeAllPoints()
        // transformLatest drops the holiday query for the old country code as soon as the code
        // changes.
        val holidayDatesFlow = settingsFlow.transformLatest { settings ->
            AdminHolidayDates(this@PatrolRepository)(this, settings)
        }
        // Latest session; it drives the scans, checkpoint details and user name of the
        // latest-session sections.
        val latestSessionFlow = patrolSessionDao.observeLatestSession()
        // All sessions for the report list; it also feeds the per-session user name map.
        val reportSessionsFlow = patrolSessionDao.observeAllSessions()
        // Scans of the latest session; they feed both the scan count and the per-checkpoint report
        // status.
        val latestSessionScansFlow = latestSessionFlow.transformLatest { session ->
            LatestSessionScans(this@PatrolRepository)(this, session)
        }
        // Schedule checkpoints of the latest session, re-queried whenever that session changes.
        val latestSessionCheckpointDetailsFlow = latestSessionFlow.transformLatest { session ->
            LatestSessionCheckpointDetails(this@PatrolRepository)(this, session)
        }
        // Name of the user or guard who ran the latest session
        val latestSessionUserNameFlow = combine(
            latestSessionFlow,
            appUserDao.observeActiveUsers(),
            guardDao.observeActiveGuards()
        ) { session, users, guards ->
            resolveLatestSessionUserName(session, users, guards)
        }
        // Pairs each schedule checkpoint with its scan. A checkpoint with no scan gets a null scan
        // time and matchedExpectedOrder true, so only scanned checkpoints can show as out of
        // order.
        val latestSessionCheckpointsFlow = combine(
            latestSessionCheckpointDetailsFlow,
            latestSessionScansFlow
        ) { checkpointDetails: List<ScheduleCheckpointDetails>, scans: List<NfcScanEntity> ->
            checkpointDetails.toReportStatus(scans)
        }
        // distinctUntilChanged runs before grouping, so ScansBySessionFlow regroups only when the
        // scan list really changed, not on every write Room reports for the scans table.
        val reportScansBySessionIdFlow = ScansBySessionFlow(nfcScanDao.observeAllScans()
            .distinctUntilChanged())
        // Same pattern for issue reports: equal lists are dropped before they are grouped by
        // session.
        val reportIssuesBySessionIdFlow = IssueReportsBySessionFlow(issueReportDao.observeAllIssueReports()
            .distinctUntilChanged())
        // Checkpoint details of all schedules, grouped by schedule id for the report views; equal
        // lists are dropped first.
        val reportCheckpointsByScheduleIdFlow = CheckpointDetailsByScheduleFlow(patrolScheduleDao.observeReportCheckpointDetails()
            .distinctUntilChanged())
        // A user match wins over a guard match; sessions with neither are left out.
        val reportUserNamesBySessionIdFlow = combine(
            reportSessionsFlow,
            appUserDao.observeActiveUsers(),
            guardDao.observeActiveGuards()
        ) { sessions, users, guards ->
            reportUserNamesBySessionId(sessions, users, guards)
        }

        // combine emits nothing until every source has emitted once. When latestSession is null,
        // the scan count, name and checkpoint steps get empty values.
        return combine(
            appUserDao.observeActiveUsers(),
            checkpointDao.observeOrderedCheckpointDetails(),
            patrolScheduleDao.observeActiveSchedules(),
            settingsFlow
        ) { users, checkpoints, schedules, settings ->
            buildAdminDashboard(
                users = users,
                checkpoints = checkpoints,
                schedules = schedules,
                settings = settings
            )
        }.combine(latestSessionFlow) { dashboard, session ->
            dashboard.withLatestSession(session)
        }.combine(latestSessionScansFlow) { dashboard, scans ->
            dashboard.withLatestSessionScanCount(scans)
        }.combine(latestSessionUserNameFlow) { dashboard, userName ->
            dashboard.withLatestSessionUserName(userName)
        }.combine(latestSessionCheckpointsFlow) { dashboard, checkpoints ->
            dashboard.withLatestSessionCheckpoints(checkpoints)
        }.combine(reportSessionsFlow) { dashboard, sessions ->
            dashboard.withReportSessions(sessions)
        }.combine(reportScansBySessionIdFlow) { dashboard, scansBySessionId ->
            dashboard.withReportScansBySessionId(scansBySessionId)
        }.combine(reportIssuesBySessionIdFlow) { dashboard, issuesBySessionId ->
            dashboard.withReportIssuesBySessionId(issuesBySessionId)
        }.combine(reportCheckpointsByScheduleIdFlow) { dashboard, checkpointsByScheduleId ->
            dashboard.withReportCheckpointsByScheduleId(checkpointsByScheduleId)
        }.combine(reportUserNamesBySessionIdFlow) { dashboard, userNamesBySessionId ->
            dashboard.withReportUserNames(userNamesBySessionId)
        }.combine(loginLogDao.observeRecentLoginLogs().distinctUntilChanged()) { dashboard, loginLogs ->
            dashboard.withLoginLogs(loginLogs)
        }.combine(floorMapsFlow) { dashboard, floorMaps ->
            dashboard.withFloorMaps(floorMaps)
        }.combine(floorMapPointsFlow) { dashboard, floorMapPoints ->
            dashboard.withFloorMapPoints(floorMapPoints)
        }.combine(holidayCountryDao.observeCountries()) { dashboard, countries ->
            dashboard.withHolidayCountries(countries)
        }.combine(holidayDatesFlow) { dashboard, holidayDates ->
            dashboard.withHolidayDates(holidayDates)
        }
    }

    /**
     * The order matters. First, a non-Enterprise mode is migrated. Second, a default row is
     * inserted only when none exists. Third, demo rows are deactivated and legacy schedule names
     * renamed. Fourth, background sync is registered. Last, periodic reports are rescheduled from
     * freshly read settings. On a first launch with no settings row, the migration branch is
     * skipped and ensureDefaultSettings inserts the defaults.
     */
    suspend fun ensureStartupState() {
        val existingSettings = appSettingsDao.getSettings()
        // Existing installs outside Enterprise mode are switched to Enterprise
        if (existingSettings != null && !existingSettings.appMode.equals("Enterprise", ignoreCase = true)) {
            // True when any of the four enterprise identifiers is non-blank. Together with the old
            // mode and the old reason, it lets guardStartupSyncReason choose the reason stored
            // with the new Enterprise mode.
            val hasOrganization = !existingSettings.enterpriseSyncToken.isNullOrBlank() ||
                !existingSettings.enterprisePhoneId.isNullOrBlank() ||
                !existingSettings.enterpriseCompanyId.isNullOrBlank() ||
                !existingSettings.enterpriseLocationId.isNullOrBlank()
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
        // Runs after the mode migration, so an existing row is never replaced with defaults; only
        // a missing row is created.
        ensureDefaultSettings()
        // Demo guards, checkpoints and schedules are deactivated rather than deleted, so rows that
        // refer to them stay valid.
        removeSeedDemoData()
        patrolScheduleDao.renameLegacyDefaultSchedules()
        // Registers the background patrol sync with the application context held by the database.
        PatrolSyncScheduler.register(database.applicationContext)
        // Settings are read again because the steps above may have written them. A missing row
        // gives false, which disables the periodic report schedule.
        PeriodicReportScheduler.sync(database.applicationContext, appSettingsDao.getSettings()?.periodicReportsEnabled == true)
    }

    /**
     * All three deactivations share one timestamp, so the affected rows carry the same updatedAt
     * value.
     */
    private suspend fun removeSeedDemoData() {
        val now = System.currentTimeMillis()
        guardDao.deactivateSeedDemoGuards(now)
        checkpointDao.deactivateSeedDemoCheckpoints(now)
        patrolScheduleDao.deactivateSeedDemoSchedules(now)
    }

    /**
     * Adds a normal user account together with a matching guard record.
     *
     * The current app settings are read first to apply the user limit and company name rules.
     * Returns the new user id, or null when the first name is blank or the user limit is reached.
     */
    suspend fun addUser(user: NewUser): Long? {
        // Trimmed first name; a blank result rejects the user further down, before the limit check
        // or any insert.
        val firstName = user.firstName.trim()
        val password = user.password.cleanOptional()
        // With no settings row, the defaults supply usersLimit and companyName, so the limit check
        // still has a number to compare against.
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        val company = settings.companyName.toUserCompanyName()
        if (firstName.isBlank()) {
            return null
        }
        // Compares before inserting. With usersLimit 5 and 5 active patrol users the call returns
        // null; with 4 users it proceeds and the new user becomes the fifth.
        if (appUserDao.getActivePatrolUserCount() >= settings.usersLimit) {
            return null
        }
        val now = System.currentTimeMillis()
        // The role is fixed to USER and no NFC tag is set; tags are attached later through
        // assignUserNfcTag. The password is hashed only when cleanOptional yields a value,
        // otherwise passwordHash stays null.
        val userId = appUserDao.insertUser(
            AppUserEntity(
                firstName = firstName,
                lastName = user.lastName.cleanOptional(),
                company = company,
                personType = user.personType.cleanOptional(),
                nfcTagUid = null,
                phone = user.phone.cleanOptional(),
                email = user.email.cleanOptional(),
                passwordHash = password?.let(PasswordHashes::hash),
                role = AppUserRole.USER,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
            ),
        )
        // Every new user also gets its own guard row.
        guardDao.insertGuard(
            GuardEntity(
                name = listOfNotNull(firstName, user.lastName.cleanOptional()).joinToString(" "),
                employeeCode = "U-$now",
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
            ),
        )
        // Only the user id is returned; the guard row inserted above is not linked to it by any
        // field set here.
        return userId
    }

    /**
     * Updates an existing normal user.
     *
     * Returns false when the user does not exist or the first name is blank. A blank
     * password keeps the existing password hash.
     */
    suspend fun updateUser(user: UserUpdate): Boolean {
        // The lookup comes first, so an unknown id returns false before settings are read or the
        // name is checked.
        val existingUser = appUserDao.getUserById(user.userId) ?: return false
        val firstName = user.firstName.trim()
        val password = user.password.cleanOptional()
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        val company = settings.companyName.toUserCompanyName()
        if (firstName.isBlank()) {
            return false
        }
        // copy keeps the fields not listed here, such as nfcTagUid, serverUserId and isActive. The
        // role is always written as USER, and the company is recomputed from the current settings,
        // like in addUser.
        appUserDao.updateUser(
            existingUser.copy(
                firstName = firstName,
                lastName = user.lastName.cleanOptional(),
                company = company,
                personType = user.personType.cleanOptional(),
                phone = user.phone.cleanOptional(),
                email = user.email.cleanOptional(),
                passwordHash = password?.let { PasswordHashes.hash(it) } ?: existingUser.passwordHash,
                role = AppUserRole.USER,
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
        return true
    }

    /**
     * Assigns or clears an NFC tag assigned to a normal user account.
     *
     * @param tagUid Raw UID from the NFC reader. It is normalized and used for user
     * lookup, checkpoint conflict checks and shared-login-tag checks.
     */
    suspend fun assignUserNfcTag(userId: Long, tagUid: String?): Boolean {
        // Only USER accounts can carry a personal tag; any other role returns false without a
        // write.
        val user = appUserDao.getUserById(userId) ?: return false
        if (user.role != AppUserRole.USER) {
            return false
        }
        // A null, blank or empty tag clears the assignment; none of the conflict checks below run
        // in that case.
        val normalizedTagUid = tagUid?.toNormalizedTagUid().cleanOptional()
        if (normalizedTagUid != null) {
            // A tag held by another user rejects the call. Re-assigning a user's own tag passes
            // this check.
            val existingUser = appUserDao.getUserByNfcTagUid(normalizedTagUid)
            if (existingUser != null && existingUser.appUserId != userId) {
                return false
            }
            // Settings are read only when a tag is being set, since both remaining checks depend
            // on them.
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            // Unless tag sharing is enabled, a tag already used by an active checkpoint cannot
            // also identify a user.
            if (!settings.nfcUserTagSharingEnabled &&
                checkpointDao.getActiveCheckpointByTagUid(normalizedTagUid) != null
            ) {
                return false
            }
            // The shared login tag opens the user picker, so it cannot also belong to one person.
            if (settings.sharedUserLoginNfcTagUid.cleanOptional() == normalizedTagUid) {
                return false
            }
        }
        // Writes the cleaned tag, or null to clear it, and touches updatedAt even when the tag did
        // not change.
        appUserDao.updateUser(
            user.copy(
                nfcTagUid = normalizedTagUid,
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
        return true
    }

    /**
     * Conflict checks run only for SHARED_NFC_USER_SELECT with a non-blank tag. Any other method
     * stores a null shared tag, which removes a previously configured one.
     */
    suspend fun updateUserLoginSettings(
        method: UserLoginMethod,
        sharedNfcTagUid: String?
    ): Boolean {
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        val normalizedSharedNfc = sharedNfcTagUid?.toNormalizedTagUid().cleanOptional()
        if (method == UserLoginMethod.SHARED_NFC_USER_SELECT && normalizedSharedNfc != null) {
            // The shared login tag must not already belong to a user or, unless sharing is enabled, to a checkpoint
            if (appUserDao.getUserByNfcTagUid(normalizedSharedNfc) != null) return false
            if (!current.nfcUserTagSharingEnabled &&
                checkpointDao.getActiveCheckpointByTagUid(normalizedSharedNfc) != null
            ) return false
        }
        // In Enterprise mode the change is flagged for sync with a reason naming the login method;
        // in any other mode the existing pending flag and reason are kept.
        appSettingsDao.upsertSettings(
            current.copy(
                userLoginMethod = method.name,
                sharedUserLoginNfcTagUid = if (method == UserLoginMethod.SHARED_NFC_USER_SELECT) normalizedSharedNfc else null,
                enterpriseSyncPending = current.enterpriseSyncPending || current.appMode == ENTERPRISE_MODE,
                enterpriseSyncReason = if (current.appMode == ENTERPRISE_MODE) "user_login_method_changed" else current.enterpriseSyncReason,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        )
        return true
    }

    /**
     * A personal user id survives only when it points to a stored USER account. Every other case,
     * such as PERSONAL with a null id, an unknown id or a non-USER role, falls back to SHARED with
     * a null id.
     */
    suspend fun updateDeviceUserSettings(
        mode: DeviceUserMode,
        personalUserId: Long?
    ): Boolean {
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        val checkedPersonalUserId = if (mode == DeviceUserMode.PERSONAL) {
            personalUserId?.let { userId ->
                appUserDao.getUserById(userId)?.takeIf { user ->
                    user.role == AppUserRole.USER
                }?.appUserId
            }
        } else {
            null
        }
        // Example: PERSONAL with id 12, where user 12 has role USER, stays PERSONAL with id 12.
        // PERSONAL with id 12 for a user of another role becomes SHARED with id null.
        val safeDefaultMode = when {
            mode == DeviceUserMode.PERSONAL && checkedPersonalUserId != null -> DeviceUserMode.PERSONAL
            else -> DeviceUserMode.SHARED
        }
        // Enterprise mode flags the change for sync with its own reason; the method always returns
        // true once the row is written.
        appSettingsDao.upsertSettings(
            current.copy(
                deviceUserMode = safeDefaultMode.name,
                personalDeviceUserId = checkedPersonalUserId,
                enterpriseSyncPending = current.enterpriseSyncPending || current.appMode == ENTERPRISE_MODE,
                enterpriseSyncReason = if (current.appMode == ENTERPRISE_MODE) "device_user_mode_changed" else current.enterpriseSyncReason,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        )
        return true
    }

    /**
     * Compares the cleaned stored tag with the normalized scanned tag. With no shared tag
     * configured, the left side is null and the result is false.
     */
    suspend fun isSharedUserLoginNfcTag(tagUid: String): Boolean {
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        return settings.sharedUserLoginNfcTagUid.cleanOptional() == tagUid.toNormalizedTagUid()
    }

    // Soft delete: releases the user's NFC tag and deactivates the record
    suspend fun deleteUser(userId: Long): Boolean {
        // Soft delete: the row is kept and deactivated, so sessions and logs that refer to this
        // user still resolve.
        val user = appUserDao.getUserById(userId) ?: return false
        // Releases the tag through the normal path; its return value is ignored, so for a non-USER
        // role this call changes nothing.
        assignUserNfcTag(userId, null)
        // Writes a copy of the row read before the call above, with the tag cleared again and the
        // user deactivated, whatever the role.
        appUserDao.updateUser(
            user.copy(
                nfcTagUid = null,
                isActive = false,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        )
        return true
    }

    /**
     * The checks run in a fixed order: the user must exist, must have role USER, and must be
     * allowed to resume the current patrol. Each failure returns InvalidCredentials, so the caller
     * cannot tell which check failed.
     */
    suspend fun loginUser(userId: Long, password: String): LoginResult {
        val user = appUserDao.getUserById(userId)
            ?: return LoginResult.InvalidCredentials
        if (user.role != AppUserRole.USER) {
            return LoginResult.InvalidCredentials
        }
        // Blocks a user while another user's patrol is active, and blocks every user when the
        // device was un-enrolled.
        if (!canResumePatrolAs(user.appUserId)) {
            return LoginResult.InvalidCredentials
        }

        // A stored hash that is blank after cleaning counts as no password.
        val storedHash = user.passwordHash.cleanOptional()
        // The typed password is trimmed before verification; the same trimmed text is used when
        // the hash is upgraded.
        val verified = storedHash?.let { PasswordHashes.verify(password.trim(), it) } == true
        // Re-hash outdated password hashes after a successful login.
        if (storedHash != null && verified && PasswordHashes.needsUpgrade(storedHash)) {
            // Runs only after a successful verify, so the new hash is always made from the right
            // password.
            appUserDao.updateUser(user.copy(passwordHash = PasswordHashes.hash(password.trim())))
        }
        // A user without a stored password hash is let in without a password check.
        return when {
            storedHash == null -> LoginResult.Success(user)
            verified -> LoginResult.Success(user)
            else -> LoginResult.InvalidCredentials
        }
    }

    /**
     * Verifies the admin settings password against the stored hash and upgrades the hash format
     * when verification succeeds.
     */
    suspend fun loginSettings(password: String): Boolean {
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // A blank password fails at once, without calling the hash verifier.
        val cleanPassword = password.cleanOptional() ?: return false
        val verified = PasswordHashes.verify(cleanPassword, settings.adminPasswordHash)
        // Only a verified password is re-hashed, using the same cleaned text that was verified.
        if (verified && PasswordHashes.needsUpgrade(settings.adminPasswordHash)) {
            appSettingsDao.upsertSettings(settings.copy(adminPasswordHash = PasswordHashes.hash(cleanPassword)))
        }
        return verified
    }

    /**
     * Asks the Sync API for a pending login method change for this phone. It returns null when
     * settings, token or endpoint are missing, and when the response has no "request" object.
     * Network and JSON errors propagate to the caller.
     */
    suspend fun pendingLoginMethodChange(): JSONObject? {
        val settings = appSettingsDao.getSettings() ?: return null
        val token = settings.enterpriseSyncToken?.takeIf { it.isNotBlank() } ?: return null
        val url = settings.enterpriseSyncApiBaseUrl
            ?.toSyncEndpoint("/api/mobile/login-method-change")
            ?: return null
        val payload = httpGet(url, mapOf("X-Patrola-Device-Token" to token))
        return JSONObject(payload).optJSONObject("request")
    }

    /**
     * Confirms a web-initiated login method change by posting the scanned tag together with the
     * admin password. It refuses while a patrol is active.
     */
    suspend fun verifyLoginMethodNfc(
        requestId: String,
        userId: String,
        tagUid: String,
        password: String,
    ): JSONObject? {
        // check throws IllegalStateException with this message, so an active patrol stops the call
        // before the password is checked.
        check(observeActiveSessionSnapshot(patrolSessionDao) == null) {
            "Finish the active patrol before changing login settings."
        }
        // loginSettings may also re-hash the admin password when its stored format needs
        // upgrading.
        check(loginSettings(password)) { "Admin password is incorrect." }
        // The same message covers a missing settings row, token or endpoint.
        val settings = appSettingsDao.getSettings() ?: error("Phone is not connected.")
        val token = settings.enterpriseSyncToken ?: error("Phone is not connected.")
        val url = settings.enterpriseSyncApiBaseUrl
            ?.toSyncEndpoint("/api/mobile/login-method-change")
            ?: error("Phone is not connected.")
        val payload = JSONObject()
            .put("requestId", requestId)
            .put("userId", userId)
            .put("tagUid", tagUid)
            .put("adminPassword", password)
        // Network errors and non-JSON bodies propagate; a body without a "request" object yields
        // null.
        val body = httpPostJson(url, payload.toString(), mapOf("X-Patrola-Device-Token" to token))
        return JSONObject(body).optJSONObject("request")
    }

    /**
     * Stores a new admin password hash and always flags a sync with reason admin_password_changed.
     * Unlike the login and device user setters, this flag is set whatever the app mode.
     */
    suspend fun updateSettingsPassword(password: String): Boolean {
        val cleanPassword = password.trim()
        if (cleanPassword.isBlank()) return false
        val currentSettings = appSettingsDao.getSettings() ?: defaultAppSettings()
        appSettingsDao.upsertSettings(
            currentSettings.copy(
                adminPasswordHash = PasswordHashes.hash(cleanPassword),
                enterpriseSyncPending = true,
                enterpriseSyncReason = "admin_password_changed",
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
        return true
    }

    // Saves advanced settings and propagates company and scan-order changes to users and schedules.
    suspend fun updateAdvancedSettings(settings: AdvancedSettings): Boolean {
        // Every numeric field must be in range, or nothing is saved. Example: periodicReportDay 0
        // or 32, usersLimit 0, or smtpPort 0 each make the whole call return false.
        val validProfile = settings.nfcLimit > 0 &&
            settings.usersLimit > 0 &&
            settings.alarmBeforeMinutes >= 0 &&
            settings.nfcOutdoorGpsOffsetMeters >= 0 &&
            settings.nfcIndoorGpsOffsetMeters >= 0 &&
            settings.nfcMaxGpsOffsetMeters > 0 &&
            settings.smtpPort > 0 &&
            settings.periodicReportDay in 1..31
        if (!validProfile) return false

        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        // The requested mode is cleaned before use, so later comparisons see the canonical
        // spelling.
        val nextAppMode = cleanAppMode(settings.appMode)
        // In enterprise mode the stored company and site details are kept as they are.
        val enterpriseManagedProfile = cleanAppMode(current.appMode) == "Enterprise" || nextAppMode == "Enterprise"
        val companyName = if (enterpriseManagedProfile) current.companyName else cleanOptional(settings.companyName)
        val companyEmail = if (enterpriseManagedProfile) current.companyEmail else cleanOptional(settings.companyEmail)
        val companyContact = if (enterpriseManagedProfile) current.companyContact else cleanOptional(settings.companyContact)
        val siteName = if (enterpriseManagedProfile) current.siteName else cleanOptional(settings.siteName)
        val siteAddress = if (enterpriseManagedProfile) current.siteAddress else cleanOptional(settings.siteAddress)
        val siteCity = if (enterpriseManagedProfile) current.siteCity else cleanOptional(settings.siteCity)
        val sitePostalCode = if (enterpriseManagedProfile) current.sitePostalCode else cleanOptional(settings.sitePostalCode)
        val sitePhone = if (enterpriseManagedProfile) current.sitePhone else cleanOptional(settings.sitePhone)
        val reportEmail = if (enterpriseManagedProfile) current.reportEmail else cleanOptional(settings.reportEmail)
        // Change detection runs only outside Enterprise mode. In Enterprise mode every profile
        // field equals the stored one, so this stays false and no profile sync reason is set.
        val companyProfileChanged = !enterpriseManagedProfile && (
            current.companyName != companyName ||
                current.companyEmail != companyEmail ||
                current.companyContact != companyContact ||
                current.siteName != siteName ||
                current.siteAddress != siteAddress ||
                current.siteCity != siteCity ||
                current.sitePostalCode != sitePostalCode ||
                current.sitePhone != sitePhone ||
                current.reportEmail != reportEmail
            )
        // Besides the submitted fields, some values are fixed on every save: GPS-secured scanning
        // is always enabled and the urgency option list is always Low, Medium and High. Issue
        // presets and contexts are rebuilt against the cleaned option list, so presets for removed
        // options are dropped by cleanPresetMap.
        val next = current.copy(
            appTheme = cleanAppTheme(settings.appTheme),
            appMode = nextAppMode,
            companyName = companyName,
            companyEmail = companyEmail,
            companyContact = companyContact,
            siteName = siteName,
            siteAddress = siteAddress,
            siteCity = siteCity,
            sitePostalCode = sitePostalCode,
            sitePhone = sitePhone,
            reportEmail = reportEmail,
            alarmEnabled = settings.alarmEnabled,
            alarmBeforeMinutes = settings.alarmBeforeMinutes,
            alarmBeepEnabled = settings.alarmBeepEnabled,
            schedulerEnabled = settings.schedulerEnabled,
            autoFullscreenMap = settings.autoFullscreenMap,
            nfcLimit = settings.nfcLimit,
            nfcRequiredScanOrder = settings.nfcRequiredScanOrder,
            nfcScanBeepEnabled = settings.nfcScanBeepEnabled,
            nfcGpsSecureScanEnabled = true,
            nfcGpsSecureScanMode = cleanNfcGpsSecureScanMode(settings.nfcGpsSecureScanMode),
            nfcUserTagSharingEnabled = settings.nfcUserTagSharingEnabled,
            nfcOutdoorGpsOffsetMeters = settings.nfcOutdoorGpsOffsetMeters,
            nfcIndoorGpsOffsetMeters = settings.nfcIndoorGpsOffsetMeters,
            nfcMaxGpsOffsetMeters = settings.nfcMaxGpsOffsetMeters,
            usersLimit = settings.usersLimit,
            periodicReportsEnabled = settings.periodicReportsEnabled,
            periodicReportFrequency = cleanReportFrequency(settings.periodicReportFrequency),
            periodicReportDay = settings.periodicReportDay,
            periodicReportRecipientEmail = cleanOptional(settings.periodicReportRecipientEmail),
            reportEmailDeliveryMethod = cleanReportEmailDeliveryMethod(settings.reportEmailDeliveryMethod),
            gmailAccountEmail = cleanOptional(settings.gmailAccountEmail),
            smtpHost = cleanOptional(settings.smtpHost),
            smtpPort = settings.smtpPort,
            smtpUsername = cleanOptional(settings.smtpUsername),
            smtpPassword = cleanOptional(settings.smtpPassword),
            smtpFromEmail = cleanOptional(settings.smtpFromEmail),
            periodicReportsHtml = settings.periodicReportsHtml,
            countryCode = cleanCountryCode(settings.countryCode),
            appLanguageCode = cleanAppLanguageCode(settings.appLanguageCode),
            issueReportOptions = cleanOptions(
                settings.issueReportOptions,
                "Door unlocked\nLight not working\nDamage\nWindow open\nCannot access site\nEquipment issue\nBroken NFC",
            ),
            issueUrgencyOptions = "Low\nMedium\nHigh",
            issuePresetUrgencies = cleanPresetMap(
                rawValue = settings.issuePresetUrgencies,
                keys = cleanOptions(
                    settings.issueReportOptions,
                    "Door unlocked\nLight not working\nDamage\nWindow open\nCannot access site\nEquipment issue\nBroken NFC",
                ).lines(),
                fallbackValues = "Low\nMedium\nHigh".lines(),
                defaultRawValue = "Door unlocked\tHigh\nLight not working\tMedium\nDamage\tHigh\nWindow open\tMedium\nCannot access site\tMedium\nEquipment issue\tLow\nBroken NFC\tMedium",
            ),
            issueReportContexts = cleanPresetMap(
                rawValue = settings.issueReportContexts,
                keys = cleanOptions(
                    settings.issueReportOptions,
                    "Door unlocked\nLight not working\nDamage\nWindow open\nCannot access site\nEquipment issue\nBroken NFC",
                ).lines(),
                fallbackValues = DEFAULT_ISSUE_REPORT_CONTEXT_VALUES,
                defaultRawValue = "Door unlocked\tON_PATROL\nLight not working\tON_PATROL\nDamage\tON_PATROL\nWindow open\tON_PATROL\nCannot access site\tOFF_PATROL\nEquipment issue\tOFF_PATROL\nBroken NFC\tON_PATROL",
            ),
            issueUrgencyActions = cleanActionMap(
                settings.issueUrgencyActions,
                "Low\tLog in diary\nMedium\tCall during working hours\nHigh\tCall immediately",
            ),
            enterpriseSyncPending = current.enterpriseSyncPending || companyProfileChanged,
            enterpriseSyncReason = if (companyProfileChanged) "company_profile_changed" else current.enterpriseSyncReason,
            updatedAtEpochMillis = System.currentTimeMillis(),
        )
        // The settings row is written first, so the report scheduler and the user and schedule
        // updates below all see the saved values.
        appSettingsDao.upsertSettings(next)
        // Reschedules or cancels the periodic report worker to match the saved flag.
        PeriodicReportScheduler.sync(database.applicationContext, next.periodicReportsEnabled)
        // Users get the company name as transformed by toUserCompanyName, the same rule addUser
        // and updateUser apply.
        val resolvedUserCompany = toUserCompanyName(companyName)
        // first() takes one snapshot of the active users. Only USER accounts whose company differs
        // are written, so unchanged users keep their updatedAt.
        appUserDao.observeActiveUsers().first()
            .filter { it.role == AppUserRole.USER && it.company != resolvedUserCompany }
            .forEach { user ->
                appUserDao.updateUser(
                    user.copy(
                        company = resolvedUserCompany,
                        updatedAtEpochMillis = System.currentTimeMillis(),
                    ),
                )
            }
        // Every active schedule is rewritten on each successful save, even when the scan order is
        // unchanged, so its updatedAt always moves.
        patrolScheduleDao.getActiveSchedules().forEach { schedule ->
            patrolScheduleDao.updateSchedule(
                schedule.copy(
                    checkpointOrderRequired = settings.nfcRequiredScanOrder,
                    updatedAtEpochMillis = System.currentTimeMillis(),
                ),
            )
        }
        // The dependent user and schedule writes are not in one transaction with the settings
        // write.
        return true
    }

    // Only "Enterprise" is accepted; reports whether the stored mode already is Enterprise.
    suspend fun updateAppMode(appMode: String): Boolean {
        if (!appMode.equals("Enterprise", ignoreCase = true)) return false
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Nothing is written; the result only reports whether the stored row already says
        // Enterprise, and a missing row is judged by the defaults.
        return current.appMode == "Enterprise"
    }

    /**
     * Stores the cleaned theme; unlike most settings setters, no sync flag is touched.
     */
    suspend fun updateAppTheme(appTheme: String): Boolean {
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        appSettingsDao.upsertSettings(
            current.copy(
                appTheme = cleanAppTheme(appTheme),
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
        return true
    }

    /**
     * Records a login log entry for this user and phone.
     */
    suspend fun recordUserLogin(
        user: AppUserEntity,
        phoneIdentity: PhoneIdentity,
        method: String,
    ): Long? {
        // Every write UserLoginRecorder makes runs in one transaction, so they commit or roll back
        // together.
        return database.withTransaction {
            UserLoginRecorder(phoneIdentity, this@PatrolRepository, user, method).recordLogin()
        }
    }

    /**
     * Closes a login log entry and then asks for a background activity sync.
     */
    suspend fun closeUserLogin(
        loginLogId: Long?,
        phoneIdentity: PhoneIdentity,
    ) {
        // When login logs are disabled for this phone's mode, nothing is closed and no sync is
        // scheduled.
        if (!loginLogsEnabled(cleanAppMode(phoneIdentity.appMode))) return
        val now = System.currentTimeMillis()
        // A known log id closes that one entry; without an id, every open entry for this phone is
        // closed with the same logout time.
        if (loginLogId != null) {
            loginLogDao.closeLoginLog(loginLogId = loginLogId, logoutAtEpochMillis = now)
        } else {
            loginLogDao.closeOpenLoginLogsForPhone(phoneId = phoneIdentity.phoneId, logoutAtEpochMillis = now)
        }
        // Only enqueues background work; the closed entry is uploaded later by the scheduled sync.
        syncEnterprisePatrolActivityIfConfigured()
    }

    /**
     * Only stores the cleaned code. Holiday dates are not fetched here; the dashboard holiday
     * flows switch to the new code when the settings row re-emits.
     */
    suspend fun updateCountryCode(countryCode: String): Boolean {
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        appSettingsDao.upsertSettings(
            current.copy(
                countryCode = cleanCountryCode(countryCode),
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
        return true
    }

    /**
     * Refreshes the list of holiday countries from the public holiday service, limited to the
     * European countries.
     */
    suspend fun syncHolidayCountries(): Boolean {
        val updatedAt = System.currentTimeMillis()
        // runCatching covers the request, the JSON parsing and the database write, so any failure
        // in them selects the fallback below.
        val synced = runCatching {
            val response = httpGet("https://date.nager.at/api/v3/AvailableCountries")
            val array = JSONArray(response)
            val countries = buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // Codes are trimmed and uppercased with Locale.ROOT, so " si " is stored as
                    // "SI" whatever the device locale.
                    val countryCode = item.getString("countryCode").trim().uppercase(Locale.ROOT)
                    val name = holidayCountryDisplayName(
                        item.getString("countryCode").trim().uppercase(Locale.ROOT),
                        item.getString("name"),
                    )
                    add(HolidayCountryEntity(countryCode = countryCode, name = name, updatedAtEpochMillis = updatedAt))
                }
            }
            // Only European entries are stored; other countries in the response are dropped.
            holidayCountryDao.upsertCountries(filterEuropeanHolidayCountries(countries))
        }.isSuccess
        // Fall back to the built-in European list when the remote list can't be loaded.
        if (!synced) {
            // The fallback list is upserted, so countries stored by an earlier successful sync are
            // kept.
            holidayCountryDao.upsertCountries(defaultEuropeanHolidayCountries())
        }
        // Reports only whether the remote list was used; the fallback path still returns false.
        return synced
    }

    // Holiday sync for the selected country: loads the settings, fetches public holidays for a
    // span of years, replaces the stored holidays and saves the settings with the sync time.
    suspend fun syncHolidaysForSelectedCountry(yearsAhead: Int = 1): Boolean {
        // Falls back to the defaults without a settings row; the cleaned code is used for every
        // request and also stored.
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        val countryCode = cleanCountryCode(settings.countryCode)
        return runCatching {
            // Its result is ignored; if the remote country list fails, the built-in list is stored
            // anyway, and the holiday fetch still runs.
            syncHolidayCountries()
            val now = System.currentTimeMillis()
            // The year comes from the device's default time zone.
            val currentYear = LocalDate.now().year
            // The range is inclusive: with yearsAhead 1 and current year Y, the years Y and Y+1
            // are fetched, which makes two requests.
            for (year in currentYear..currentYear + yearsAhead) {
                val body = httpGet("https://date.nager.at/api/v3/PublicHolidays/$year/$countryCode")
                val array = JSONArray(body)
                // Each entry becomes one HolidayDateEntity or is skipped; the raw types array is
                // kept as text in the entity.
                val holidays = (0 until array.length()).mapNotNull { index ->
                    val item = array.getJSONObject(index)
                    val types = item.optJSONArray("types")?.toString() ?: ""
                    // Only entries whose types mention "Public" are stored
                    if (!types.contains("Public", ignoreCase = true)) {
                        null
                    } else {
                        HolidayDateEntity(
                            countryCode,
                            item.getString("date"),
                            item.optString("localName", item.optString("name")),
                            item.optString("name", item.optString("localName")),
                            types,
                            now
                        )
                    }
                }
                // Each year is cleared and refilled separately, so a failure in a later year
                // leaves the earlier years already replaced and skips the settings update.
                holidayDateDao.deleteHolidaysForCountryYear(countryCode, year.toString())
                holidayDateDao.upsertHolidays(holidays)
            }
            // Settings are read again after the network calls, so fields changed while the
            // requests ran are kept; only the country and the two timestamps change.
            appSettingsDao.upsertSettings(
                (appSettingsDao.getSettings() ?: settings).copy(
                    countryCode = countryCode,
                    holidaysUpdatedAtEpochMillis = now,
                    updatedAtEpochMillis = now
                )
            )
            // Any exception in this block turns into false through getOrDefault.
            true
        }.getOrDefault(false)
    }

    // Returns null when the Sync API URL is unusable or the request/response fails.
    suspend fun provisionEnterprisePhone(
        syncApiBaseUrl: String,
        provisioningCode: String,
        deviceId: String,
        displayName: String
    ): EnterprisePhoneProvisionResult? {
        // An unusable base URL gives null before any request is made.
        val endpoint = toSyncEndpoint(
            syncApiBaseUrl = syncApiBaseUrl,
            path = "/api/phones/provision"
        ) ?: return null

        // All three values are trimmed before they are sent.
        val body = JSONObject()
            .put("provisioningCode", provisioningCode.trim())
            .put("deviceId", deviceId.trim())
            .put("displayName", displayName.trim())
            .toString()

        // Network failures, non-JSON bodies and missing required fields all end in a null result.
        return runCatching {
            val payload = httpPostJson(url = endpoint, body = body)
            val json = JSONObject(payload)

            // isNfcSyncAble is true when either isNfcSyncAble or isPrimaryForLocation is
            // true, and false when both are absent. A missing phoneId, companyId or syncToken
            // throws here, so the result is null.
            EnterprisePhoneProvisionResult(
                phoneId = json.getString("phoneId"),
                companyId = json.getString("companyId"),
                locationId = json.optString("locationId").cleanOptional(),
                patrolPersonnelId = json.optString("patrolPersonnelId").cleanOptional(),
                syncToken = json.getString("syncToken"),
                isNfcSyncAble = json.optBoolean("isNfcSyncAble", false) ||
                    json.optBoolean("isPrimaryForLocation", false),
                rawPayload = payload
            )
        }.getOrNull()
    }

    /**
     * Fetches the mobile configuration JSON for this phone. A bad URL throws
     * IllegalArgumentException, and network or parse errors propagate, unlike
     * provisionEnterprisePhone, which returns null on them.
     */
    suspend fun fetchEnterpriseMobileConfig(
        syncApiBaseUrl: String,
        syncToken: String
    ): JSONObject {
        val endpoint = toSyncEndpoint(
            syncApiBaseUrl = syncApiBaseUrl,
            path = "/api/mobile/config"
        ) ?: throw IllegalArgumentException("Invalid Sync API URL: $syncApiBaseUrl")

        // The token is trimmed before it is sent as the device header.
        val headers = mapOf(
            "X-Patrola-Device-Token" to syncToken.trim()
        )

        val payload = httpGet(url = endpoint, headers = headers)
        return JSONObject(payload)
    }

    /**
     * Pairs this phone with an organization. Phones still holding legacy records or an enrolment
     * token are refused, and reconnecting phones are checked twice against their stored company
     * and site. A brand-new phone starts from cleared tables. New credentials are then saved,
     * earlier local activity is uploaded, and the web configuration is applied. A null result
     * means blank input or a failed provisioning; the other failures throw.
     */
    suspend fun pairEnterprisePhone(
        syncApiBaseUrl: String,
        provisioningCode: String,
        phoneIdentity: PhoneIdentity,
    ): EnterpriseMobileConfigSyncResult? {
        // Read once for the guards below; the settings are read again after provisioning.
        val existingSettings = appSettingsDao.getSettings()

        // Do not auto-clear an existing local database that still holds records from the
        // retired standalone version.
        if (existingSettings?.enterpriseSyncReason == "legacy_standalone_recovery_required") {
            error(
                "This phone contains records from the retired standalone version. Contact your administrator " +
                    "to recover them before connecting. Local records have not been deleted.",
            )
        }
        // Any stored token counts as an active enrolment; the phone must be unenrolled, which
        // clears the token, before it can pair again.
        if (!existingSettings?.enterpriseSyncToken.isNullOrBlank()) {
            error("This phone is already enrolled. Unenroll it safely before assigning another company.")
        }

        val cleanSyncBaseUrl = syncApiBaseUrl.trim().trimEnd('/')
        val cleanProvisioningCode = provisioningCode.trim()
        // Blank input returns null before any network call or database change.
        if (cleanSyncBaseUrl.isBlank() || cleanProvisioningCode.isBlank()) return null

        // A disconnected phone is never implicitly exposed to a new organization. Reconnecting
        // is allowed only when the backend confirms that this code points at the original
        // company and site already stored locally. This is checked before provisioning.
        val reconnecting =
            existingSettings?.enterpriseSyncReason == "device_not_enrolled" ||
                !existingSettings?.enterpriseCompanyId.isNullOrBlank()
        // The provisioning-status lookup runs before provisioning, so a code for another company
        // or site is rejected before provisionEnterprisePhone is called.
        if (reconnecting) {
            val endpoint = cleanSyncBaseUrl.toSyncEndpoint("/api/phones/provisioning-status")
                ?: error("Check organization pairing and Sync API connection.")
            // The code is URL-encoded into the query string, so spaces and symbols in it survive
            // the request.
            val responseText = httpGet(
                "$endpoint?provisioningCode=${URLEncoder.encode(cleanProvisioningCode, "UTF-8")}",
            )
            val json = JSONObject(responseText)
            // canReconnectEnterpriseHistory decides whether the backend's company and location ids
            // fit the ids stored locally.
            if (!canReconnectEnterpriseHistory(
                    existingCompanyId = existingSettings?.enterpriseCompanyId,
                    existingLocationId = existingSettings?.enterpriseLocationId,
                    provisionedCompanyId = json.optJSONObject("company")?.optCleanString("id"),
                    provisionedLocationId = json.optJSONObject("location")?.optCleanString("id"),
                )
            ) {
                error("Reconnect this phone to its original organization and site. Local history has been retained.")
            }
        }

        // A failed provisioning returns null here, before any local data is cleared or settings
        // are changed.
        val provisioned = provisionEnterprisePhone(
            syncApiBaseUrl = cleanSyncBaseUrl,
            provisioningCode = cleanProvisioningCode,
            deviceId = phoneIdentity.phoneId,
            displayName = phoneIdentity.phoneName,
        ) ?: return null
        // The second check uses the ids the provisioning actually returned, which can differ from
        // what the status lookup reported.
        if (reconnecting) {
            if (!canReconnectEnterpriseHistory(
                    existingCompanyId = existingSettings?.enterpriseCompanyId,
                    existingLocationId = existingSettings?.enterpriseLocationId,
                    provisionedCompanyId = provisioned.companyId,
                    provisionedLocationId = provisioned.locationId,
                )
            ) {
                error("Reconnect this phone to its original organization and site. Local history has been retained.")
            }
        }
        // A brand-new phone without an enterprise credential starts from a clean database.
        // A disconnected same-site phone keeps its local data; only its token is replaced.
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Since a stored token already stopped the call at the enrolment check, this is true for
        // every non-reconnecting pairing, unless a token was written in the meantime.
        val freshDatabaseForNewEnterprise =
            !reconnecting && settings.enterpriseSyncToken.isNullOrBlank()
        if (freshDatabaseForNewEnterprise) {
            // Room does not allow clearAllTables on the main thread, so it runs on the IO
            // dispatcher. Every table is emptied, settings included.
            withContext(Dispatchers.IO) { database.clearAllTables() }
        }
        // After clearing, defaults are used because the settings row was deleted along with
        // everything else.
        val settingsForReconfiguration =
            if (freshDatabaseForNewEnterprise) defaultAppSettings() else settings

        // The reason is set to null, which also removes device_not_enrolled, so canResumePatrolAs
        // and cached-config use work again.
        appSettingsDao.upsertSettings(
            settingsForReconfiguration.copy(
                appMode = "Enterprise",
                enterpriseNfcSyncAble = provisioned.isNfcSyncAble,
                enterpriseSyncReason = null,
                enterpriseSyncApiBaseUrl = cleanSyncBaseUrl,
                enterpriseSyncToken = provisioned.syncToken,
                enterprisePhoneId = provisioned.phoneId,
                enterpriseCompanyId = provisioned.companyId,
                enterpriseLocationId = provisioned.locationId,
                enterprisePatrolPersonnelId = provisioned.patrolPersonnelId,
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )

        // Upload all NFC scans that were made before the phone was assigned to a site.
        if (provisioned.isNfcSyncAble) runCatching { uploadAllLocalNfcPairingScansForEnterprise() }

        // Upload patrol activity created before enterprise assignment
        runCatching { uploadEnterprisePatrolActivity(cleanSyncBaseUrl, provisioned.syncToken) }

        // A failure here propagates, after the new credentials have already been saved.
        return syncEnterpriseMobileConfigAfterPairing(cleanSyncBaseUrl, provisioned.syncToken)
    }

    /**
     * The NFC upload runs first and does its own mode and token checks. An exception from it
     * propagates and stops the config sync.
     */
    suspend fun syncEnterpriseMobileConfigIfConfigured(): EnterpriseMobileConfigSyncResult? {
        uploadAllLocalNfcPairingScansForEnterprise()
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Without Enterprise mode, a base URL or a token, nothing is fetched and null is returned.
        if (cleanAppMode(settings.appMode) != "Enterprise") return null
        val baseUrl = cleanOptional(settings.enterpriseSyncApiBaseUrl) ?: return null
        val token = cleanOptional(settings.enterpriseSyncToken) ?: return null

        return syncEnterpriseMobileConfig(baseUrl, token)
    }

    /**
     * A token counts as saved only in Enterprise mode; a token left over in another mode reports
     * false.
     */
    suspend fun currentEnterpriseSyncStatus(): EnterpriseSyncStatus {
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        return EnterpriseSyncStatus(
            appMode = cleanAppMode(settings.appMode),
            tokenSaved = cleanAppMode(settings.appMode) == "Enterprise" && !settings.enterpriseSyncToken.isNullOrBlank(),
            nfcSyncAble = settings.enterpriseNfcSyncAble,
        )
    }

    /**
     * Only the listed fields change; company, location and phone ids stay, so a later pairing can
     * check that a reconnect targets the same company and site.
     */
    suspend fun clearEnterpriseEnrollment() {
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Only the enrollment-related fields are reset; everything else is kept.
        appSettingsDao.upsertSettings(
            current.copy(
                enterpriseSyncReason = "device_not_enrolled",
                enterpriseSyncApiBaseUrl = null,
                enterpriseSyncToken = null,
                enterpriseNfcSyncAble = false,
                updatedAtEpochMillis = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Fetches and applies the mobile config with the stored updatedAt as the expected version.
     */
    suspend fun syncEnterpriseMobileConfig(
        syncApiBaseUrl: String,
        syncToken: String,
    ): EnterpriseMobileConfigSyncResult {
        // Read before the network fetch; applyEnterpriseMobileConfig refuses to apply when the
        // settings row changed while the request was running.
        val localVersion = appSettingsDao.getSettings()?.updatedAtEpochMillis
        val sync = fetchEnterpriseMobileConfig(syncApiBaseUrl, syncToken)
        // The same trimmed values are compared with the stored token in the apply step, so their
        // trimming must match.
        val normalizedBaseUrl = syncApiBaseUrl.trim().trimEnd('/')
        val normalizedToken = syncToken.trim()

        return applyAndAcknowledgeMobileConfig(
            syncApiBaseUrl = normalizedBaseUrl,
            syncToken = normalizedToken,
            config = sync,
            expectedLocalVersion = localVersion,
        )
    }

    /**
     * Variant used right after pairing: the server may not have prepared the config package yet,
     * so it is fetched again with short pauses.
     */
    private suspend fun syncEnterpriseMobileConfigAfterPairing(
        syncApiBaseUrl: String,
        syncToken: String
    ): EnterpriseMobileConfigSyncResult {
        val normalizedBaseUrl = syncApiBaseUrl.trim().trimEnd('/')
        val normalizedToken = syncToken.trim()
        // The version is taken after pairing saved its settings and before the first fetch.
        val localVersion = appSettingsDao.getSettings()?.updatedAtEpochMillis
        var config = fetchEnterpriseMobileConfig(normalizedBaseUrl, normalizedToken)
        // Refetch up to 8 times, 1.5 s apart, until the config carries a web mobile config package.
        repeat(8) {
            // hasWebMobileConfigPackage decides when the config is ready to apply.
            if (hasWebMobileConfigPackage(config)) {
                return applyAndAcknowledgeMobileConfig(normalizedBaseUrl, normalizedToken, config, localVersion)
            }
            // Worst case: nine fetches in total with eight pauses of 1.5 s, about 12 s of waiting.
            delay(1500)
            config = fetchEnterpriseMobileConfig(normalizedBaseUrl, normalizedToken)
        }
        // After the retries, whatever config arrived last is applied, package or not.
        return applyAndAcknowledgeMobileConfig(normalizedBaseUrl, normalizedToken, config, localVersion)
    }

    /**
     * Applies a fetched config, reschedules periodic reports and acknowledges the config revision
     * to the server.
     */
    private suspend fun applyAndAcknowledgeMobileConfig(
        syncApiBaseUrl: String,
        syncToken: String,
        config: JSONObject,
        expectedLocalVersion: Long?
    ): EnterpriseMobileConfigSyncResult {
        // Throws when a patrol is active or local settings changed meanwhile; in that case no
        // acknowledgement is sent.
        val result = applyEnterpriseMobileConfig(syncApiBaseUrl, syncToken, config, expectedLocalVersion)
        // Reports are rescheduled from the settings just written, since the config may have
        // changed the periodic report flag.
        PeriodicReportScheduler.sync(database.applicationContext, appSettingsDao.getSettings()?.periodicReportsEnabled == true)
        // Empty when the package or its revision is missing; in that case no acknowledgement is
        // sent.
        val configRevision = config.optJSONObject("mobileConfigPackage")?.optString("configRevision").orEmpty()
        if (configRevision.isNotBlank()) {
            // A failed acknowledgement throws after the config has already been committed locally.
            httpPostJson(
                "$syncApiBaseUrl/api/mobile/config-ack",
                JSONObject()
                    .put("configRevision", configRevision)
                    .toString(),
                mapOf("X-Patrola-Device-Token" to syncToken)
            )
        }
        return result
    }

    // Applies the organization's web settings to the local database inside one transaction.
    private suspend fun applyEnterpriseMobileConfig(
        syncApiBaseUrl: String?,
        syncToken: String?,
        config: JSONObject,
        expectedLocalVersion: Long?,
    ): EnterpriseMobileConfigSyncResult = database.withTransaction {
        // Runs inside the transaction, so a session started by another coroutine before this read
        // is detected.
        val currentSession = observeActiveSessionSnapshot(patrolSessionDao)
        if (currentSession != null) {
            throw IllegalStateException("Finish the active patrol before applying changed web settings.")
        }

        // Each section is looked up at the top level first and in mobileConfigPackage second; the
        // top-level copy wins when both exist.
        val mobileConfig = config.optJSONObject("mobileConfigPackage")
        val topLevelCompany = config.optJSONObject("company")
        val packageCompany = mobileConfig?.optJSONObject("company")
        val topLevelLocation = config.optJSONObject("location")
        val packageLocation = mobileConfig?.optJSONObject("location")
        val company = topLevelCompany ?: packageCompany
        val location = topLevelLocation ?: packageLocation
        val phone = config.optJSONObject("phone")
        // Settings may come from either place; when both are absent, settings is null and almost
        // every field keeps its stored value.
        val settings = config.optJSONObject("settings") ?: mobileConfig?.optJSONObject("settings")
        val holidayCalendar = settings?.optJSONObject("holidayCalendar")
            ?: mobileConfig?.optJSONObject("localization")?.optJSONObject("holidayCalendar")
        val reports = config.optJSONObject("reports") ?: mobileConfig?.optJSONObject("reports")
        // Either flag enables regular pairing. A missing phone object or missing flags count as
        // false, which also stores enterpriseNfcSyncAble as false.
        val isRegularPairing = phone?.optBoolean("isNfcSyncAble", false) == true ||
            phone?.optBoolean("isPrimaryForLocation", false) == true
        // One timestamp serves every row written by this import, so they share the same updatedAt.
        val now = System.currentTimeMillis()
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        // A missing or blank phone id leaves phoneId null; then no device entry can match below.
        val phoneId = phone?.optCleanString("id")
        // Abort when the local settings or pending NFC uploads changed since the fetch started.
        if (
            current.enterpriseSyncToken?.trim() != syncToken ||
            expectedLocalVersion == null ||
            current.updatedAtEpochMillis != expectedLocalVersion ||
            database.syncOutboxDao().pendingNfc() != null
        ) {
            // Thrown inside withTransaction, so nothing from this import is written; the caller
            // can fetch again and retry.
            throw IOException("Local configuration changed during synchronization. Please retry.")
        }
        // Both recovery states below stop the import before any row is written.
        if (current.enterpriseSyncReason == "legacy_standalone_recovery_required") {
            throw IllegalStateException(
                "Recover this phone's standalone records with your administrator before applying organization settings."
            )
        }
        if (current.enterpriseSyncReason == "device_not_enrolled") {
            throw IllegalStateException(
                "Device access was revoked; local history must be recovered before enrollment."
            )
        }
        // With no stored company id, any incoming id is accepted. With one stored, a payload
        // without a company id also fails the check, since null differs from the stored id.
        val incomingCompanyId = company?.optCleanString("id")
        val localHistoryHasDifferentCompany = current.enterpriseCompanyId != null &&
            current.enterpriseCompanyId != incomingCompanyId
        if (localHistoryHasDifferentCompany) {
            throw IllegalStateException(
                "Cannot replace company configuration while local history belongs to another company."
            )
        }
        // The device list is read from the same two places as the other sections.
        val devices = config.optJSONArray("devices") ?: mobileConfig?.optJSONArray("devices")
        // Picks the first entry whose serverPhoneId or id equals this phone's id; with a blank
        // phone id no entry is chosen.
        val deviceConfig = (0 until (devices?.length() ?: 0))
            .mapNotNull { index -> devices?.optJSONObject(index) }
            .firstOrNull { candidate ->
                val serverPhoneId = candidate.optCleanString("serverPhoneId")
                val candidateId = candidate.optCleanString("id")
                !phoneId.isNullOrBlank() && (serverPhoneId == phoneId || candidateId == phoneId)
            }

        // The third argument tells cleanOptions whether the options came from this payload or from
        // the stored value.
        val issueOptionsFromSync = settings?.optPresentString("issueReportOptions")
        val nextIssueReportOptions = cleanOptions(
            issueOptionsFromSync ?: current.issueReportOptions,
            "Door unlocked\nLight not working\nDamage\nWindow open\nCannot access site\nEquipment issue\nBroken NFC",
            issueOptionsFromSync != null,
        )
        // Urgency options use the stored list when the payload omits them; the built-in default is
        // passed as the fallback.
        val nextIssueUrgencyOptions = cleanOptions(
            settings?.optCleanString("issueUrgencyOptions") ?: current.issueUrgencyOptions,
            "Low\nMedium\nHigh",
        )
        // These two are checked with optPresentString, and the check's result is passed on to
        // cleanPresetMap below.
        val issuePresetUrgenciesFromSync = settings?.optPresentString("issuePresetUrgencies")
        val issueReportContextsFromSync = settings?.optPresentString("issueReportContexts")

        // Most fields fall back to the stored value when the payload omits them. companyShortName,
        // restrictStartToSchedule, configRevision, mapMode, deviceUserMode and the incident policy are
        // always taken from this payload, so an absent value resets them. Numbers are clamped or
        // rejected: for example, gpsSampleIntervalSeconds 2 becomes 5, periodicReportDay 40
        // becomes 31, and smtpPort 70000 keeps the stored port.
        appSettingsDao.upsertSettings(
            current.copy(
                adminPasswordHash = settings?.optCleanString("adminPassword")
                    ?.let { password ->
                        if (PasswordHashes.verify(password, current.adminPasswordHash)) {
                            // When the payload password already verifies against the stored hash,
                            // the hash is kept, so an unchanged password is not hashed again on
                            // every sync.
                            current.adminPasswordHash
                        } else {
                            // A different password from the web replaces the local admin password
                            // hash.
                            PasswordHashes.hash(password)
                        }
                    }
                    ?: current.adminPasswordHash,
                appMode = "Enterprise",
                companyName = topLevelCompany?.optCleanString("name")
                    ?: packageCompany?.optCleanString("name")
                    ?: current.companyName,
                companyShortName = shortCompanyName(settings?.optString("companyShortName").orEmpty()),
                restrictStartToSchedule = settings?.optBoolean("restrictStartToSchedule", false) ?: false,
                companyEmail = settings?.optCleanString("companyEmail")
                    ?: topLevelCompany?.optCleanString("email")
                    ?: packageCompany?.optCleanString("email")
                    ?: current.companyEmail,
                companyContact = topLevelLocation?.optCleanString("contact")
                    ?: packageLocation?.optCleanString("contact")
                    ?: current.companyContact,
                siteName = topLevelLocation?.optCleanString("name")
                    ?: packageLocation?.optCleanString("name")
                    ?: current.siteName,
                siteAddress = topLevelLocation?.optCleanString("address")
                    ?: packageLocation?.optCleanString("address")
                    ?: current.siteAddress,
                siteCity = topLevelLocation?.optCleanString("city")
                    ?: packageLocation?.optCleanString("city")
                    ?: current.siteCity,
                sitePostalCode = topLevelLocation?.optCleanString("postalCode")
                    ?: packageLocation?.optCleanString("postalCode")
                    ?: current.sitePostalCode,
                sitePhone = topLevelLocation?.optCleanString("phone")
                    ?: packageLocation?.optCleanString("phone")
                    ?: current.sitePhone,
                reportEmail = reports?.optCleanString("reportEmail")
                    ?: location?.optCleanString("reportEmail")
                    ?: settings?.optCleanString("reportEmail")
                    ?: current.reportEmail,
                issueReportOptions = nextIssueReportOptions,
                issueUrgencyOptions = nextIssueUrgencyOptions,
                issuePresetUrgencies = cleanPresetMap(
                    issuePresetUrgenciesFromSync ?: current.issuePresetUrgencies,
                    nextIssueReportOptions.lines(),
                    nextIssueUrgencyOptions.lines(),
                    "Door unlocked\tHigh\nLight not working\tMedium\nDamage\tHigh\nWindow open\tMedium\nCannot access site\tMedium\nEquipment issue\tLow\nBroken NFC\tMedium",
                    issuePresetUrgenciesFromSync != null || nextIssueReportOptions.isBlank(),
                ),
                issueReportContexts = cleanPresetMap(
                    issueReportContextsFromSync ?: current.issueReportContexts,
                    nextIssueReportOptions.lines(),
                    DEFAULT_ISSUE_REPORT_CONTEXT_VALUES,
                    "Door unlocked\tON_PATROL\nLight not working\tON_PATROL\nDamage\tON_PATROL\nWindow open\tON_PATROL\nCannot access site\tOFF_PATROL\nEquipment issue\tOFF_PATROL\nBroken NFC\tON_PATROL",
                    issueReportContextsFromSync != null || nextIssueReportOptions.isBlank(),
                ),
                issueUrgencyActions = cleanActionMap(
                    settings?.optCleanString("issueUrgencyActions") ?: current.issueUrgencyActions,
                    "Low\tLog in diary\nMedium\tCall during working hours\nHigh\tCall immediately",
                ),
                incidentConfigRevision = mobileConfig?.optString("configRevision").orEmpty(),
                enterprisePhoneId = phoneId ?: current.enterprisePhoneId,
                enterpriseCompanyId = incomingCompanyId ?: current.enterpriseCompanyId,
                enterpriseLocationId = location?.optCleanString("id") ?: current.enterpriseLocationId,
                enterprisePatrolPersonnelId = config.optJSONObject("patrolPersonnel")?.optCleanString("id")
                    ?: current.enterprisePatrolPersonnelId,
                enterpriseNfcSyncAble = isRegularPairing,
                reportEmailRelayUrl = settings?.optCleanString("reportEmailRelayUrl") ?: current.reportEmailRelayUrl,
                emailReportsPerMonth = settings?.optNullableInt("emailReportsPerMonth")?.takeIf { it >= 0 }
                    ?: current.emailReportsPerMonth,
                gpsSampleIntervalSeconds = settings?.optNullableInt("gpsSampleIntervalSeconds")
                    ?.coerceAtLeast(5)
                    ?: current.gpsSampleIntervalSeconds,
                patrolStartGraceMinutes = settings?.optNullableInt("patrolStartGraceMinutes")
                    ?.coerceAtLeast(0)
                    ?: current.patrolStartGraceMinutes,
                noMovementThresholdMeters = settings?.optNullableDouble("noMovementThresholdMeters")
                    ?.toFloat()
                    ?.coerceAtLeast(0f)
                    ?: current.noMovementThresholdMeters,
                noMovementWindowMinutes = settings?.optNullableInt("noMovementWindowMinutes")
                    ?.coerceAtLeast(1)
                    ?: current.noMovementWindowMinutes,
                alertsEnabled = settings?.optNullableBoolean("alertsEnabled") ?: current.alertsEnabled,
                nfcEnabled = settings?.optNullableBoolean("nfcEnabled") ?: current.nfcEnabled,
                nfcLimit = settings?.optNullableInt("nfcLimit")?.takeIf { it > 0 } ?: current.nfcLimit,
                gpsTrackingEnabled = settings?.optNullableBoolean("gpsTrackingEnabled") ?: current.gpsTrackingEnabled,
                schedulerEnabled = settings?.optNullableBoolean("schedulerEnabled") ?: current.schedulerEnabled,
                autoFullscreenMap = settings?.optNullableBoolean("autoFullscreenMap") ?: current.autoFullscreenMap,
                alarmEnabled = settings?.optNullableBoolean("alarmEnabled") ?: current.alarmEnabled,
                alarmBeforeMinutes = settings?.optNullableInt("alarmBeforeMinutes")
                    ?.coerceAtLeast(0)
                    ?: current.alarmBeforeMinutes,
                alarmBeepEnabled = settings?.optNullableBoolean("alarmBeepEnabled") ?: current.alarmBeepEnabled,
                nfcRequiredScanOrder = settings?.optNullableBoolean("nfcRequiredScanOrder") ?: current.nfcRequiredScanOrder,
                nfcScanBeepEnabled = settings?.optNullableBoolean("nfcScanBeepEnabled") ?: current.nfcScanBeepEnabled,
                nfcLocationLockEnabled = settings?.optNullableBoolean("nfcLocationLockEnabled") ?: current.nfcLocationLockEnabled,
                nfcLocationRadiusMeters = settings?.optNullableInt("nfcLocationRadiusMeters")
                    ?.coerceAtLeast(0)
                    ?: current.nfcLocationRadiusMeters,
                nfcGpsSecureScanEnabled = settings?.optNullableBoolean("nfcGpsSecureScanEnabled") ?: current.nfcGpsSecureScanEnabled,
                nfcGpsSecureScanMode = cleanNfcGpsSecureScanMode(
                    settings?.optCleanString("nfcGpsSecureScanMode") ?: current.nfcGpsSecureScanMode
                ),
                nfcUserTagSharingEnabled = settings?.optNullableBoolean("nfcUserTagSharingEnabled") ?: current.nfcUserTagSharingEnabled,
                nfcOutdoorGpsOffsetMeters = settings?.optNullableInt("nfcOutdoorGpsOffsetMeters")
                    ?.coerceAtLeast(0)
                    ?: current.nfcOutdoorGpsOffsetMeters,
                nfcIndoorGpsOffsetMeters = settings?.optNullableInt("nfcIndoorGpsOffsetMeters")
                    ?.coerceAtLeast(0)
                    ?: current.nfcIndoorGpsOffsetMeters,
                nfcMaxGpsOffsetMeters = settings?.optNullableInt("nfcMaxGpsOffsetMeters")?.takeIf { it > 0 }
                    ?: current.nfcMaxGpsOffsetMeters,
                usersLimit = settings?.optNullableInt("usersLimit")?.takeIf { it > 0 } ?: current.usersLimit,
                periodicReportsEnabled = settings?.optNullableBoolean("periodicReportsEnabled") ?: current.periodicReportsEnabled,
                periodicReportFrequency = cleanReportFrequency(
                    settings?.optCleanString("periodicReportFrequency") ?: current.periodicReportFrequency
                ),
                periodicReportDay = settings?.optNullableInt("periodicReportDay")?.coerceIn(1, 31)
                    ?: current.periodicReportDay,
                periodicReportRecipientEmail = reports?.optCleanString("reportEmail")
                    ?: settings?.optCleanString("periodicReportRecipientEmail")
                    ?: current.periodicReportRecipientEmail,
                reportEmailDeliveryMethod = cleanReportEmailDeliveryMethod(
                    settings?.optCleanString("reportEmailDeliveryMethod") ?: current.reportEmailDeliveryMethod
                ),
                gmailAccountEmail = settings?.optCleanString("gmailAccountEmail") ?: current.gmailAccountEmail,
                smtpHost = settings?.optCleanString("smtpHost") ?: current.smtpHost,
                smtpPort = settings?.optNullableInt("smtpPort")
                    ?.takeIf { value -> value in 1..65535 }
                    ?: current.smtpPort,
                smtpUsername = settings?.optCleanString("smtpUsername") ?: current.smtpUsername,
                smtpPassword = settings?.optCleanString("smtpPassword") ?: current.smtpPassword,
                smtpFromEmail = settings?.optCleanString("smtpFromEmail") ?: current.smtpFromEmail,
                periodicReportsHtml = settings?.optNullableBoolean("periodicReportsHtml") ?: current.periodicReportsHtml,
                appTheme = cleanAppTheme(
                    settings?.optCleanString("appTheme")
                        ?: settings?.optCleanString("interfaceTheme")
                        ?: settings?.optCleanString("defaultTheme")
                        ?: current.appTheme
                ),
                mapMode = cleanPatrolMapMode(settings?.optCleanString("mapMode")),
                countryCode = cleanCountryCode(
                    settings?.optCleanString("countryCode")
                        ?: company?.optCleanString("countryCode")
                        ?: current.countryCode
                ),
                // Device-specific preference is used ahead of the organization default.
                appLanguageCode = GuardTranslations.resolveLanguage(
                    deviceConfig?.optCleanString("appLanguageCode"),
                    settings?.optCleanString("appLanguageCode"),
                    company?.optCleanString("appLanguageCode"),
                    company?.optCleanString("languageCode"),
                    current.appLanguageCode,
                ),
                userLoginMethod = (settings?.optCleanString("userLoginMethod")
                    ?: company?.optCleanString("userLoginMethod"))
                    ?.let(::cleanUserLoginMethod)
                    ?.name
                    ?: current.userLoginMethod,
                sharedUserLoginNfcTagUid = settings?.optCleanString("sharedUserLoginNfcTagUid")
                    ?: company?.optCleanString("sharedUserLoginNfcTagUid")
                    ?: current.sharedUserLoginNfcTagUid,
                // A device's own user mode overrides the organization default; shared mode otherwise.
                deviceUserMode = cleanDeviceUserModeName(
                    deviceConfig?.optCleanString("userMode")
                        ?: settings?.optCleanString("deviceUserMode")
                        ?: "SHARED"
                ),
                incidentPolicyJson = reports
                    ?.takeIf { json ->
                        json.has("incidentNotificationPolicy") || json.has("incidentRouting")
                    }
                    ?.let { json ->
                        JSONObject().apply {
                            // org.json's put removes the key when the value is null, so a report
                            // block with only one of the two entries stores just that one.
                            put("incidentNotificationPolicy", json.optJSONObject("incidentNotificationPolicy"))
                            // The result is stored as text; when the report block carries neither
                            // key, an empty string is stored instead.
                            put("incidentRouting", json.optJSONObject("incidentRouting"))
                        }.toString()
                    }
                    .orEmpty(),
                enterpriseSyncPending = false,
                enterpriseSyncedAtEpochMillis = now,
                enterpriseSyncApiBaseUrl = syncApiBaseUrl,
                enterpriseSyncToken = syncToken,
                updatedAtEpochMillis = now,
            )
        )
        // Repeats the expression written to settings above, so the holiday import uses exactly the
        // stored code.
        val effectiveCountryCode = cleanCountryCode(
            settings?.optCleanString("countryCode")
                ?: company?.optCleanString("countryCode")
                ?: current.countryCode
        )
        // Returns at once when no cached holidays are in the calendar; otherwise the years it
        // contains are replaced.
        importEnterpriseHolidayCalendar(holidayCalendar, effectiveCountryCode, now)

        // Every active guard row is deactivated; this import creates no guard rows.
        guardDao.deactivateActiveGuards(now)
        // Users come from the top level or from the package; a missing array leaves users as they
        // are.
        val importedPatrolUsers = importEnterprisePatrolUsers(
            config.optJSONArray("patrolUsers") ?: mobileConfig?.optJSONArray("patrolUsers"),
            now = now,
        )
        // Runs after the user import, so a personal device user can be matched among the users
        // just imported.
        resolveEnterpriseDeviceUser(deviceConfig, now)
        // The checkpoint list is taken from the top level first and from the package second.
        val originalCheckpointsArray = config.optJSONArray("checkpoints") ?: mobileConfig?.optJSONArray("checkpoints")
        val checkpointsArray: JSONArray? = if (originalCheckpointsArray != null) {
            val packageCheckpoints = mobileConfig?.optJSONArray("checkpoints")
            // Indexes the package copy by normalized tag. associateBy keeps the last entry for a
            // repeated tag, and entries without a tag share the null key.
            val packageCheckpointsByTagUid = (0 until (packageCheckpoints?.length() ?: 0))
                .mapNotNull { index -> packageCheckpoints?.optJSONObject(index) }
                .associateBy { result ->
                    result.optCleanString("tagUid")?.toNormalizedTagUid()
                }
            // Fill placement fields missing from a checkpoint with the package copy of the same tag.
            val mergedCheckpoints = (0 until originalCheckpointsArray.length())
                .mapNotNull { index -> originalCheckpointsArray.optJSONObject(index) }
                .map { point ->
                    JSONObject(point.toString()).apply {
                        // The copy is made from the JSON text, so filling fields never changes the
                        // payload's own objects.
                        val tagUid = optCleanString("tagUid")?.toNormalizedTagUid()
                        val packagePoint = packageCheckpointsByTagUid[tagUid]
                        // Only fields absent from the top-level entry are filled; values present
                        // there are never overwritten.
                        listOf("placementType", "floorNumber", "order").forEach { field ->
                            if (packagePoint?.has(field) == true && !has(field)) {
                                put(field, packagePoint.get(field))
                            }
                        }
                    }
                }
                .sortedBy { point -> point.optInt("order") }
            // The merged and sorted list becomes the array that checkpoints, maps and schedules
            // all read below.
            JSONArray().apply {
                mergedCheckpoints.forEach { point -> put(point) }
            }
        } else null
        // Maps and the single site map are read from the same two places.
        val mapsArray = config.optJSONArray("maps") ?: mobileConfig?.optJSONArray("maps")
        val siteMap = config.optJSONObject("siteMap") ?: mobileConfig?.optJSONObject("siteMap")
        // Site name for checkpoint labels and map names: the payload location, the stored site
        // name, then "Not paired".
        val locationName = location?.optCleanString("name") ?: current.siteName ?: "Not paired"
        // Synthetic enterprise checkpoints are archived before the import; the import itself skips
        // synthetic tags.
        checkpointDao.archiveSyntheticEnterpriseCheckpoints(now)
        // Returns local checkpoint ids keyed by source id, in import order; maps and schedules
        // both depend on this map.
        val importedCheckpointIds = importEnterpriseCheckpoints(
            checkpointsArray,
            locationName,
            now,
        )
        // Placement needs the checkpoint ids just imported, so the map import runs after the
        // checkpoint import.
        importEnterpriseFloorMapsAndPoints(
            mapsArray,
            siteMap,
            checkpointsArray,
            importedCheckpointIds,
            locationName,
            settings?.optCleanString("mapMode"),
            now,
        )
        // Schedules come last because each one links to every imported checkpoint id.
        val importedSchedulesCount = importEnterpriseSchedules(
            config.optJSONArray("schedules") ?: mobileConfig?.optJSONArray("schedules"),
            importedCheckpointIds,
            now,
        )
        // The counts reflect this import only; the checkpoint count is the number of distinct
        // source ids.
        EnterpriseMobileConfigSyncResult(
            importedPatrolUsers,
            importedCheckpointIds.size,
            importedSchedulesCount,
            isRegularPairing,
        )
    }

    // Imports enterprise patrol users from a JSON array, reconciles them with stored users
    // and returns the number of imported entries.
    private suspend fun importEnterprisePatrolUsers(
        users: JSONArray?,
        now: Long
    ): Int {
        // A missing array leaves users untouched, while an empty array below deactivates them.
        if (users == null) return 0
        if (users.length() == 0) {
            // Enterprise explicitly supplied no patrol users, deactivate all active patrol users
            appUserDao.deactivateActivePatrolUsers(now)
            return 0
        }

        // This snapshot, taken before tags are cleared, is used for matching below, so
        // existing?.nfcTagUid still returns a user's earlier tag.
        val existingPatrolUsers = appUserDao.getAllPatrolUsers()
        // Clear stored tags before they are reassigned from the import
        existingPatrolUsers
            .filter { it.nfcTagUid != null }
            .forEach { appUserDao.updateUser(it.copy(nfcTagUid = null)) }

        // Local ids already matched or inserted; a local row claimed twice throws.
        val importedPatrolUserIds = mutableSetOf<Long>()
        // Source ids already seen, so a repeated web id fails the whole import.
        val importedPatrolIdentities = mutableSetOf<String>()
        // Every imported user gets the company name derived from the settings just written.
        val fallbackCompanyName = appSettingsDao.getSettings()
            .let { it ?: defaultAppSettings() }
            .companyName
            .let(::toUserCompanyName)
        var importedCount = 0

        // Entries that are not objects or have no name are skipped and do not count.
        for (index in 0 until users.length()) {
            val item = users.optJSONObject(index) ?: continue
            
            // An entry needs a name or a displayName; otherwise it is skipped without touching any
            // row.
            val displayName = optCleanString(item, "name") ?: optCleanString(item, "displayName") ?: continue
            val sourceUserId = optCleanString(item, "id") ?: optCleanString(item, "sourceUserId")
            // Thrown inside the config transaction, so a repeated source id rolls back the whole
            // import.
            if (sourceUserId != null && !importedPatrolIdentities.add(sourceUserId)) {
                throw IllegalStateException("Duplicate user identity in web configuration.")
            }
            
            // Splits at the first space only: "A B C" gives first name "A" and last name "B C"; a
            // single word gives no last name.
            val nameParts = displayName.split(" ", limit = 2)
            val firstName = cleanOptional(nameParts.getOrNull(0)) ?: displayName
            val lastName = cleanOptional(nameParts.getOrNull(1))
            
            // Extract tagUid for tag matching and storage
            val enterpriseTagUid = cleanOptional(
                (optCleanString(item, "tagUid") ?: optCleanString(item, "nfcTagUid"))
                    ?.let(::toNormalizedTagUid)
            )
            
            // Find matching existing user by: 1) sourceUserId, 2) tagUid match (if exists), 3) name match
            val existingByTagMatch = if (enterpriseTagUid != null) {
                // A tag match counts only when exactly one unclaimed local user without a server
                // id had that tag; two such users give no tag match.
                existingPatrolUsers.filter { user ->
                    user.serverUserId == null &&
                        user.appUserId !in importedPatrolUserIds &&
                        user.nfcTagUid?.let(::toNormalizedTagUid) == enterpriseTagUid
                }.singleOrNull()
            } else {
                null
            }
            
            // Name matching has the same limits: no server id, not yet claimed, exactly one
            // case-insensitive match.
            val existingByNameMatch = existingPatrolUsers.filter { user ->
                user.serverUserId == null &&
                    user.appUserId !in importedPatrolUserIds &&
                    reportDisplayName(user).equals(displayName, ignoreCase = true)
            }.singleOrNull()
            
            // A source id match ignores whether the row was already claimed; the duplicate check
            // below catches that case.
            val existingBySourceId = sourceUserId?.let { sourceId ->
                existingPatrolUsers.filter { it.serverUserId == sourceId }.singleOrNull()
            }
            
            // Use the most specific match found
            val existing = existingBySourceId ?: existingByTagMatch ?: existingByNameMatch
            
            // MobilePasswordHash assignment: the existing hash is kept when the field is absent
            val enterprisePasswordHash = optCleanString(item, "mobilePasswordHash")
            
            // NFC handling: tag comes from tagUid/nfcTagUid; without them the nfc marker decides
            // whether the existing tag is kept
            val hasEnterpriseTagField = item.has("tagUid") || item.has("nfcTagUid")
            // With a tag field present, its value is used, and null clears the tag. Without one,
            // an "nfc" marker other than "Assigned" yields null, because enterpriseTagUid is null
            // then, while "Assigned" or no marker keeps the earlier tag.
            val nfcTagToSet = if (hasEnterpriseTagField) {
                enterpriseTagUid
            } else {
                val nfcMarker = optCleanString(item, "nfc")
                if (nfcMarker != null && !nfcMarker.equals("Assigned", ignoreCase = true)) {
                    enterpriseTagUid
                } else {
                    existing?.nfcTagUid
                }
            }

            // An existing match is updated in place, so its local id, and every session or log
            // that refers to it, stays the same.
            if (existing != null) {
                // Two web entries resolving to the same local user stop the import.
                if (existing.appUserId in importedPatrolUserIds) {
                    throw IllegalStateException("Duplicate user identity in web configuration.")
                }
                // Phone, email and hash keep their stored values when the entry omits them.
                val resolvedPasswordHash = enterprisePasswordHash ?: existing.passwordHash
                val resolvedPhone = optCleanString(item, "phone") ?: existing.phone
                val resolvedEmail = optCleanString(item, "email") ?: existing.email
                
                // Only status "Inactive" (any case) deactivates the user; a missing or other
                // status leaves the user active.
                val updated = existing.copy(
                    serverUserId = sourceUserId,
                    firstName = firstName,
                    lastName = lastName,
                    company = fallbackCompanyName,
                    nfcTagUid = nfcTagToSet,
                    phone = resolvedPhone,
                    email = resolvedEmail,
                    passwordHash = resolvedPasswordHash,
                    isActive = optCleanString(item, "status")?.equals("Inactive", ignoreCase = true) != true,
                    updatedAtEpochMillis = now
                )
                appUserDao.updateUser(updated)
                importedPatrolUserIds.add(existing.appUserId)
            } else {
                // New users always get role USER; an entry without a password hash creates a user
                // with no password.
                val newUser = AppUserEntity(
                    serverUserId = sourceUserId,
                    firstName = firstName,
                    lastName = lastName,
                    company = fallbackCompanyName,
                    nfcTagUid = enterpriseTagUid,
                    phone = optCleanString(item, "phone"),
                    email = optCleanString(item, "email"),
                    passwordHash = enterprisePasswordHash,
                    role = AppUserRole.USER,
                    isActive = optCleanString(item, "status")?.equals("Inactive", ignoreCase = true) != true,
                    createdAtEpochMillis = now,
                    updatedAtEpochMillis = now
                )
                // The new id is claimed at once, so later entries cannot match this user by tag or
                // name.
                val insertedId = appUserDao.insertUser(newUser)
                importedPatrolUserIds.add(insertedId)
            }
            // Counts updated and inserted entries, including ones marked inactive.
            importedCount++
        }

        // Deactivate active users that were not part of the import
        existingPatrolUsers
            .filter { it.role == AppUserRole.USER && it.isActive && it.appUserId !in importedPatrolUserIds }
            .forEach { appUserDao.updateUser(it.copy(nfcTagUid = null, isActive = false, updatedAtEpochMillis = now)) }

        // Local users missing from the payload were deactivated and had their tags cleared just
        // above.
        return importedCount
    }

    // Resolves which patrol user a device should run as and saves the resulting device settings.
    private suspend fun resolveEnterpriseDeviceUser(
        deviceConfig: JSONObject?,
        now: Long
    ) {
        // Reads the settings the config import just wrote, including the device user mode taken
        // from the payload.
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        val mode = cleanDeviceUserModeName(settings.deviceUserMode)
        // Any mode other than PERSONAL clears a stored personal user; nothing is written when none
        // was stored.
        if (mode != "PERSONAL") {
            if (settings.personalDeviceUserId != null) {
                appSettingsDao.upsertSettings(settings.copy(personalDeviceUserId = null, updatedAtEpochMillis = now))
            }
            return
        }

        val defaultName = deviceConfig?.optCleanString("defaultUserName")
        val defaultUserId = deviceConfig?.optCleanString("defaultUserId")
        // Candidates are active USER accounts after the patrol user import.
        val candidates = appUserDao.getAllPatrolUsers().filter { it.isActive && it.role == AppUserRole.USER }
        // A default user is only taken when exactly one candidate matches.
        val match = if (defaultUserId != null) {
            // When the device names a default user id, the name is ignored, even when the id
            // matches nobody.
            candidates.singleOrNull { it.serverUserId == defaultUserId }
        } else {
            // A name matches case-insensitively against reportDisplayName; two users with the same
            // name give no match.
            candidates.singleOrNull {
                defaultName != null && reportDisplayName(it).equals(defaultName, ignoreCase = true)
            }
        }

        // PERSONAL mode is stored even without a match, with a null personal user id.
        appSettingsDao.upsertSettings(
            settings.copy(
                deviceUserMode = "PERSONAL",
                personalDeviceUserId = match?.appUserId,
                updatedAtEpochMillis = now
            )
        )
    }

    /**
     * Upserts the enterprise checkpoints by tag UID, deactivates local checkpoints that are no
     * longer listed and returns the local checkpoint id for every imported source id.
     */
    private suspend fun importEnterpriseCheckpoints(
        checkpoints: JSONArray?,
        locationName: String,
        now: Long
    ): Map<String, Long> {
        // A missing array changes nothing; an empty one deactivates every active checkpoint.
        if (checkpoints == null) return emptyMap()
        if (checkpoints.length() == 0) {
            checkpointDao.deactivateAllActiveCheckpoints(now)
            return emptyMap()
        }

        // linkedMapOf keeps insertion order; importEnterpriseSchedules turns that order into the
        // required scan order.
        val checkpointIdBySourceId = linkedMapOf<String, Long>()
        // Tags seen in this import; active checkpoints with other tags are deactivated at the end.
        val syncedTagUids = linkedSetOf<String>()

        for (index in 0 until checkpoints.length()) {
            val item = checkpoints.optJSONObject(index) ?: continue
            // An entry without a tag is skipped and not counted as synced, so a local checkpoint
            // it might describe ends up deactivated.
            val tagUid = item.optCleanString("tagUid") ?: item.optCleanString("nfcTagUid") ?: continue
            val normalizedTagUid = tagUid.toNormalizedTagUid()
            // Synthetic tags are never imported; their rows were archived before this call.
            if (normalizedTagUid.isSyntheticEnterpriseCheckpointTag()) continue
            syncedTagUids += normalizedTagUid
            // Without an id, the normalized tag serves as the source id, so map placement can
            // still find the checkpoint by tag.
            val sourceId = item.optCleanString("id") ?: normalizedTagUid
            // Fallback names are numbered from 1 by array position: the entry at index 2 becomes
            // "Checkpoint 3".
            val name = item.optCleanString("name") ?: "Checkpoint ${index + 1}"
            val status = item.optCleanString("status")
            val phoneGps = item.optJSONObject("phoneGps")
            val derivedGps = item.optJSONObject("derivedGps")
            val mapGps = item.optJSONObject("mapGps")
            // A confirmation time on the map position marks the map coordinates as set on the web.
            val hasExplicitMapGps = mapGps?.optCleanString("confirmedAt") != null
            val mapPosition = selectPatrolMapCoordinates(
                mapGps?.optNullableDouble("latitude"),
                mapGps?.optNullableDouble("longitude"),
                mapGps?.optCleanString("confirmedAt"),
                phoneGps?.optNullableDouble("latitude"),
                phoneGps?.optNullableDouble("longitude"),
                derivedGps?.optNullableDouble("latitude"),
                derivedGps?.optNullableDouble("longitude")
            )
            // Without confirmation, raw map coordinates still win when present; only missing ones
            // fall back to the selected position.
            val displayLatitude = if (hasExplicitMapGps) {
                mapPosition.latitude
            } else {
                mapGps?.optNullableDouble("latitude") ?: mapPosition.latitude
            }
            val displayLongitude = if (hasExplicitMapGps) {
                mapPosition.longitude
            } else {
                mapGps?.optNullableDouble("longitude") ?: mapPosition.longitude
            }
            // An accuracy is stored only when the phone fix was chosen; other sources carry no
            // accuracy.
            val finalAccuracy = if (mapPosition.source == PatrolMapCoordinateSource.PHONE_GPS) {
                phoneGps?.optNullableDouble("accuracyMeters")?.toFloat()
            } else {
                null
            }
            // The raw phone fix goes into the captured coordinate fields, and the chosen display
            // position goes into the gps* fields.
            val latitude = phoneGps?.optNullableDouble("latitude")
            val longitude = phoneGps?.optNullableDouble("longitude")
            val accuracy = phoneGps?.optNullableDouble("accuracyMeters")?.toFloat()
            // A row found by tag is updated in place and keeps its checkpointId; otherwise a new
            // row is inserted.
            val existing = checkpointDao.getAnyCheckpointByTagUid(normalizedTagUid)
            // "placementType" wins over "type". Example: "indoor" gives INDOOR; an unknown value
            // such as "roof" keeps the stored type, or OUTDOOR for a new row; both keys missing
            // does the same.
            val placementType = item.optCleanString("placementType")
                ?.uppercase(Locale.ROOT)
                ?.let { raw ->
                    when (raw) {
                        "INDOOR" -> NfcPlacementType.INDOOR
                        "OUTDOOR" -> NfcPlacementType.OUTDOOR
                        else -> existing?.placementType ?: NfcPlacementType.OUTDOOR
                    }
                }
                ?: item.optCleanString("type")
                    ?.uppercase(Locale.ROOT)
                    ?.let { raw ->
                        when (raw) {
                            "INDOOR" -> NfcPlacementType.INDOOR
                            "OUTDOOR" -> NfcPlacementType.OUTDOOR
                            else -> existing?.placementType ?: NfcPlacementType.OUTDOOR
                        }
                    }
                ?: existing?.placementType
                ?: NfcPlacementType.OUTDOOR
            // The floor is stored as given, without the validation that local edits go through.
            val floorNumber = item.optCleanString("floorNumber")
                ?: item.optCleanString("floor")
            // Web-confirmed positions are stored as ACTIVE; others as QUEUED. Only status
            // "inactive" (any case) deactivates the row.
            val checkpointId = if (existing != null) {
                checkpointDao.updateCheckpoint(
                    existing.copy(
                        capturedGpsLatitude = latitude,
                        capturedGpsLongitude = longitude,
                        capturedGpsAccuracyMeters = accuracy,
                        name = name,
                        tagUid = normalizedTagUid,
                        locationLabel = locationName,
                        placementType = placementType,
                        floorNumber = floorNumber,
                        description = item.optCleanString("description"),
                        gpsLatitude = displayLatitude,
                        gpsLongitude = displayLongitude,
                        gpsAccuracyMeters = finalAccuracy,
                        isActive = !status.equals("inactive", ignoreCase = true),
                        syncStatus = if (hasExplicitMapGps) "ACTIVE" else "QUEUED",
                        confirmedOnWeb = hasExplicitMapGps,
                        damageProposed = item.optBoolean("damageProposed", false),
                        missingProposed = item.optBoolean("missingProposed", false),
                        updatedAtEpochMillis = now
                    )
                )
                existing.checkpointId
            } else {
                checkpointDao.insertCheckpoint(
                    CheckpointEntity(
                        capturedGpsLatitude = latitude,
                        capturedGpsLongitude = longitude,
                        capturedGpsAccuracyMeters = accuracy,
                        name = name,
                        tagUid = normalizedTagUid,
                        locationLabel = locationName,
                        placementType = placementType,
                        floorNumber = floorNumber,
                        description = item.optCleanString("description"),
                        gpsLatitude = displayLatitude,
                        gpsLongitude = displayLongitude,
                        gpsAccuracyMeters = finalAccuracy,
                        isActive = !status.equals("inactive", ignoreCase = true),
                        syncStatus = if (hasExplicitMapGps) "ACTIVE" else "QUEUED",
                        confirmedOnWeb = hasExplicitMapGps,
                        damageProposed = item.optBoolean("damageProposed", false),
                        missingProposed = item.optBoolean("missingProposed", false),
                        createdAtEpochMillis = now,
                        updatedAtEpochMillis = now
                    )
                )
            }
            // When two entries share a source id, the later one's checkpoint id wins in the map.
            checkpointIdBySourceId[sourceId] = checkpointId
        }

        // When every entry was skipped, every active checkpoint is deactivated, as with an empty
        // array.
        if (syncedTagUids.isEmpty()) {
            checkpointDao.deactivateAllActiveCheckpoints(now)
        } else {
            // Deactivates the active checkpoints whose tags were not in this import.
            checkpointDao.deactivateActiveCheckpointsNotIn(syncedTagUids.toList(), now)
        }

        // Ordered by first appearance of each source id in the sorted checkpoint array.
        return checkpointIdBySourceId
    }

    /**
     * Replaces the active floor maps with the enterprise maps (or a single site map) and
     * places the checkpoints that carry map coordinates. Returns the number of imported maps.
     */
    private suspend fun importEnterpriseFloorMapsAndPoints(
        maps: JSONArray?,
        siteMap: JSONObject?,
        checkpoints: JSONArray?,
        checkpointIdsBySource: Map<String, Long>,
        locationName: String,
        mapMode: String?,
        now: Long
    ): Int {
        // Map objects come from the array; the site map is used only when the array yields none.
        val enterpriseMaps = buildList {
            if (maps != null) {
                for (index in 0 until maps.length()) {
                    maps.optJSONObject(index)?.let(::add)
                }
            }
            if (isEmpty() && siteMap != null) add(siteMap)
        }
        // With no maps and no placed checkpoints nothing is imported. Existing maps are
        // deactivated only when the payload sent at least one of the three inputs.
        if (enterpriseMaps.isEmpty() && !hasPlacedEnterpriseCheckpoints(checkpoints)) {
            if (maps != null || siteMap != null || checkpoints != null) floorMapDao.deactivateActiveFloorMaps(now)
            return 0
        }
        // Old maps are deactivated rather than deleted before the new ones are inserted.
        floorMapDao.deactivateActiveFloorMaps(now)

        val insertedMapIdsBySource = linkedMapOf<String, Long>()
        // When only checkpoints carry map positions, one synthetic site map, named after the
        // location, holds them all.
        val imports = if (enterpriseMaps.isEmpty()) listOf(JSONObject().put("id", "site-map").put("label", locationName)) else enterpriseMaps
        imports.forEachIndexed { index, obj ->
            val sourceId = optCleanString(obj, "id") ?: "map-${index + 1}"
            // The map name falls back through label, name and siteName to the location name.
            val mapSiteName = optCleanString(obj, "label") ?: optCleanString(obj, "name") ?: optCleanString(obj, "siteName") ?: locationName
            val backgroundUri = optCleanString(obj, "backgroundUri") ?: optCleanString(obj, "contentUri")
            // Every imported map points at the same URI scheme keyed by its source id; for the
            // synthetic map that is ".../site-map".
            val preferredBackgroundUri = "patrola://automatic-site-map/$sourceId"
            // View values are clamped: a scale of 3.0 becomes 2.5, and a translation of -80
            // becomes -50; a missing rotation becomes 0.
            val floorId = floorMapDao.insertFloorMap(
                FloorMapEntity(
                    name = mapSiteName,
                    floorNumber = optCleanString(obj, "floorNumber") ?: "Site",
                    contentUri = preferredBackgroundUri,
                    mimeType = optCleanString(obj, "backgroundMimeType") ?: optCleanString(obj, "mimeType"),
                    viewRotationDeg = optNullableDouble(obj, "viewRotationDeg")?.toFloat() ?: 0f,
                    viewScale = optNullableDouble(obj, "viewScale")?.toFloat()?.coerceIn(0.5f, 2.5f) ?: 1f,
                    viewTranslateX = optNullableDouble(obj, "viewTranslateX")?.toFloat()?.coerceIn(-50f, 50f) ?: 0f,
                    viewTranslateY = optNullableDouble(obj, "viewTranslateY")?.toFloat()?.coerceIn(-50f, 50f) ?: 0f,
                    createdAtEpochMillis = now,
                    updatedAtEpochMillis = now,
                )
            )
            // A repeated map id inserts a second row, and the map then points to the later one.
            insertedMapIdsBySource[sourceId] = floorId
        }

        // The first inserted map receives every checkpoint whose mapId is missing or unknown.
        val fallbackMapId = insertedMapIdsBySource.values.firstOrNull() ?: return 0
        if (checkpoints != null) {
            for (index in 0 until checkpoints.length()) {
                val obj = checkpoints.optJSONObject(index) ?: continue
                // Checkpoints without both coordinates, or whose coordinates toMapFraction
                // rejects, get no map point.
                val mapX = optNullableDouble(obj, "mapX") ?: continue
                val fractionX = toMapFraction(mapX) ?: continue
                val mapY = optNullableDouble(obj, "mapY") ?: continue
                val fractionY = toMapFraction(mapY) ?: continue
                val tagUid = (optCleanString(obj, "tagUid") ?: optCleanString(obj, "nfcTagUid"))
                    ?.let(::toNormalizedTagUid)
                // The id is tried before the tag, matching how importEnterpriseCheckpoints keyed
                // its result.
                val sourceKeys = listOfNotNull(optCleanString(obj, "id"), tagUid)
                // Checkpoints that were not imported, for example ones without a tag, are skipped.
                val checkpointId = sourceKeys.firstNotNullOfOrNull(checkpointIdsBySource::get) ?: continue
                val sourceMapId = optCleanString(obj, "mapId")
                // Example: mapId "m2" present among the imported maps goes to that map; an unknown
                // "m9" or no mapId goes to the first map.
                val targetMapId = sourceMapId?.let { insertedMapIdsBySource[it] ?: fallbackMapId } ?: fallbackMapId
                floorMapPointDao.upsertPoint(
                    FloorMapPointEntity(
                        floorMapId = targetMapId,
                        checkpointId = checkpointId,
                        imageXFraction = fractionX,
                        imageYFraction = fractionY,
                        updatedAtEpochMillis = now,
                    )
                )
            }
        }
        // The count includes the synthetic site map when one was created.
        return imports.size
    }

    private suspend fun importEnterpriseSchedules(
        schedules: JSONArray?,
        checkpointIdsBySource: Map<String, Long>,
        now: Long
    ): Int {
        // A missing array leaves schedules untouched; an empty one deactivates every active
        // schedule.
        if (schedules == null) return 0
        if (schedules.length() == 0) {
            patrolScheduleDao.deactivateActiveSchedules(now)
            return 0
        }
        // Both active and inactive schedules are candidates, so a schedule returning from the web
        // can be reactivated in place.
        val existingSchedules = patrolScheduleDao.getAllSchedules()
        val enterpriseScheduleIds = mutableSetOf<Long>()
        val sourceScheduleIds = mutableSetOf<String>()
        var importedCount = 0
        for (index in 0 until schedules.length()) {
            val item = schedules.optJSONObject(index) ?: continue
            // Name fallback by position: the entry at index 0 becomes "Web patrol 1".
            val name = item.optCleanString("routeName")
                ?: item.optCleanString("name")
                ?: item.optCleanString("label")
                ?: "Web patrol ${index + 1}"
            // A start outside 0..1439 skips the entry entirely; it is neither imported nor
            // counted.
            val startMinute = item.optInt("startMinuteOfDay", -1).takeIf { it in 0..<DayMinutes } ?: continue
            // A missing or non-positive duration becomes 60 minutes.
            val durationMinutes = item.optInt("durationMinutes", -1).takeIf { it > 0 } ?: 60
            // Without an explicit end, the end wraps past midnight: start 1380 with duration 120
            // gives (1500 mod 1440) = 60.
            val endMinute = item.optInt("endMinuteOfDay", -1).takeIf { it in 0..<DayMinutes } ?: ((startMinute + durationMinutes).mod(DayMinutes))
            val randomEnabled = item.optBoolean("randomPatrolEnabled", false)
            // The random window is clamped to 1..duration: 90 with a 60-minute duration becomes
            // 60, and 0 becomes 1.
            val randomDuration = item.optInt("randomPatrolDurationMinutes", 60).coerceIn(1, durationMinutes)
            // Day-of-week bit mask: Saturday, Sunday/holiday, otherwise the five weekdays.
            val maskedDays = when (item.optCleanString("kind")?.uppercase(Locale.ROOT)) {
                "SATURDAY" -> 32
                "SUNDAY_HOLIDAY" -> 64
                else -> 31
            }
            // Without an id, a key built from name, days, start and end identifies the schedule,
            // so two unnamed entries with the same shape collide.
            val sourceId = item.optCleanString("id")
                ?: "legacy:$name:$maskedDays:$startMinute:$endMinute"
            // A repeated identity throws inside the config transaction and rolls back the whole
            // import.
            if (!sourceScheduleIds.add(sourceId)) throw IllegalStateException("Duplicate schedule identity in web configuration.")
            // Prefer the server identity; otherwise fall back to a single unclaimed
            // local schedule with the same name, times and days.
            val existingBySource = existingSchedules.filter { it.serverScheduleId == sourceId }.singleOrNull()
            // The shape match needs exactly one unclaimed local schedule without a server id; more
            // than one gives no match and a new row.
            val existingByShape = existingBySource ?: existingSchedules.filter {
                it.serverScheduleId == null && it.scheduleId !in enterpriseScheduleIds &&
                    it.name.equals(name, ignoreCase = true) && it.startMinuteOfDay == startMinute &&
                    it.endMinuteOfDay == endMinute && it.daysOfWeekMask == maskedDays
            }.singleOrNull()
            // Built as a new entity, so fields not listed here, such as the guard and grace
            // period, take the entity defaults instead of the matched row's values. The minimum
            // count is the number of imported checkpoints, the same for every schedule.
            val scheduleEntity = PatrolScheduleEntity(
                scheduleId = existingByShape?.scheduleId ?: 0L,
                serverScheduleId = sourceId,
                name = name,
                startMinuteOfDay = startMinute,
                endMinuteOfDay = endMinute,
                checkpointOrderRequired = (appSettingsDao.getSettings() ?: defaultAppSettings()).nfcRequiredScanOrder,
                minimumCheckpointCount = checkpointIdsBySource.size,
                randomPatrolEnabled = randomEnabled,
                randomPatrolDurationMinutes = randomDuration,
                daysOfWeekMask = maskedDays,
                isActive = true,
                createdAtEpochMillis = existingByShape?.createdAtEpochMillis ?: now,
                updatedAtEpochMillis = now
            )
            // A zero id means insert; otherwise the row is updated under its existing id.
            val scheduleId = if (existingByShape == null) {
                patrolScheduleDao.insertSchedule(scheduleEntity)
            } else {
                patrolScheduleDao.updateSchedule(scheduleEntity)
                existingByShape.scheduleId
            }
            enterpriseScheduleIds += scheduleId
            // Every imported schedule gets all imported checkpoints, in import order, with
            // requiredOrder starting at 1.
            if (checkpointIdsBySource.isNotEmpty()) {
                val checkpoints = checkpointIdsBySource.values.distinct().mapIndexed { order, checkpointId ->
                    ScheduleCheckpointEntity(scheduleId, checkpointId, order + 1)
                }
                patrolScheduleDao.replaceScheduleCheckpoints(scheduleId, checkpoints)
            } else {
                // With no imported checkpoints, the schedule's checkpoint links are removed.
                patrolScheduleDao.deleteScheduleCheckpoints(scheduleId)
            }
            importedCount += 1
        }
        // Every stored schedule not touched by this import is deactivated, locally created ones
        // included.
        existingSchedules.filterNot { it.scheduleId in enterpriseScheduleIds }.forEach { patrolScheduleDao.updateSchedule(it.copy(isActive = false, updatedAtEpochMillis = now)) }
        return importedCount
    }

    suspend fun uploadEnterpriseNfcPairingScan(
        syncApiBaseUrl: String?,
        syncToken: String,
        tagUid: String,
        scanName: String,
        scanLocation: String,
        gpsSample: GpsLocationSample?
    ): EnterpriseNfcPairingUploadResult {
        // Posts one scanned tag to the pairing-scan endpoint; a bad URL throws
        // IllegalArgumentException before any request.
        val endpoint = syncApiBaseUrl.toSyncEndpoint("/api/mobile/nfc-pairing-scans")
            ?: throw IllegalArgumentException("Invalid Sync API URL: $syncApiBaseUrl")

        // scannedAt is the GPS sample time when a sample is given, otherwise the current time,
        // written as an ISO-8601 instant.
        val requestBody = JSONObject()
            .put("tagUid", tagUid.trim())
            .put("scanName", scanName.trim())
            .put("scanLocation", scanLocation.trim())
            .put("scannedAt", Instant.ofEpochMilli(gpsSample?.recordedAtEpochMillis ?: System.currentTimeMillis()).toString())
            .apply {
                // Coordinates are sent only with a sample; the accuracy only when the sample
                // carries one.
                if (gpsSample != null) {
                    put("gpsLatitude", gpsSample.latitude)
                    put("gpsLongitude", gpsSample.longitude)
                    gpsSample.accuracyMeters?.let { put("gpsAccuracyMeters", it) }
                }
            }
            .toString()

        val response = httpPostJson(
            endpoint,
            requestBody,
            mapOf("X-Patrola-Device-Token" to syncToken.trim())
        )
        // A response without scanId throws; status falls back to pending_review and a blank
        // receivedAt becomes null.
        val responseJson = JSONObject(response)
        return EnterpriseNfcPairingUploadResult(
            responseJson.getString("scanId"),
            responseJson.optString("status", "pending_review"),
            responseJson.optString("receivedAt").cleanOptional(),
            response
        )
    }

    suspend fun uploadEnterpriseNfcPairingScanIfConfigured(
        tagUid: String,
        scanName: String,
        scanLocation: String,
        gpsSample: GpsLocationSample?
    ): EnterpriseNfcPairingUploadResult? {
        // Returns null without any request when the phone is not in Enterprise mode or lacks a URL
        // or token.
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        if (settings.appMode.cleanAppMode() != "Enterprise") return null
        val baseUrl = settings.enterpriseSyncApiBaseUrl.cleanOptional() ?: return null
        val syncToken = settings.enterpriseSyncToken.cleanOptional() ?: return null
        return uploadEnterpriseNfcPairingScan(
            syncApiBaseUrl = baseUrl,
            syncToken = syncToken,
            tagUid = tagUid,
            scanName = scanName,
            scanLocation = scanLocation,
            gpsSample = gpsSample
        )
    }

    // Sends the active checkpoints of the pending NFC revision to the enterprise server and,
    // once the server accepts them, marks the unchanged ones as queued and acknowledges the revision.
    suspend fun uploadAllLocalNfcPairingScansForEnterprise(): Int = nfcUploadMutex.withLock {
        // Without a settings row, outside Enterprise mode, or on a phone not allowed to sync NFC,
        // nothing is sent and 0 is returned.
        val settings = appSettingsDao.getSettings() ?: return 0
        if (settings.appMode != "Enterprise" || !settings.enterpriseNfcSyncAble) return 0
        val apiBaseUrl = settings.enterpriseSyncApiBaseUrl.cleanOptional() ?: return 0
        val token = settings.enterpriseSyncToken.cleanOptional() ?: return 0
        // A private preferences flag, kept per company and location, records whether a first full
        // checkpoint snapshot was acknowledged.
        val snapshotPreferences = database.applicationContext.getSharedPreferences("nfc-snapshot-format", Context.MODE_PRIVATE)
        // Key such as "c1:l2"; missing ids are rendered as "null".
        val snapshotKey = "${settings.enterpriseCompanyId}:${settings.enterpriseLocationId}"
        // Reading the checkpoints and choosing a revision happen in one transaction, so the list
        // matches the revision it is sent with.
        val (pending, checkpoints) = database.withTransaction {
            // Order comes from the ordered details; each id is then reloaded as a full entity and
            // inactive ones are dropped.
            val active = checkpointDao.observeOrderedCheckpointDetails()
                .first()
                .mapNotNull { checkpointDao.getCheckpointById(it.checkpointId)?.takeIf { checkpoint -> checkpoint.isActive } }
            // Starts a first snapshot revision when none is pending, there are active checkpoints,
            // and no snapshot was acknowledged for this company and site yet.
            if (
                database.syncOutboxDao().pendingNfc() == null &&
                active.isNotEmpty() &&
                snapshotPreferences.getInt(snapshotKey, 0) < 1
            ) {
                database.syncOutboxDao().queueNfc(UUID.randomUUID().toString())
            }
            // With no pending revision, the transaction yields null and the outer elvis returns 0
            // without a request.
            val pendingEntry = database.syncOutboxDao().pendingNfc() ?: return@withTransaction null
            pendingEntry to active
        } ?: return 0

        // Every active checkpoint is sent; "changed" marks those edited locally since their last
        // acknowledged upload.
        val root = JSONObject()
            .put("revision", pending.revision)
            .put("checkpoints", JSONArray().apply {
                checkpoints.forEach { checkpoint ->
                    put(
                        JSONObject()
                            .put("tagUid", checkpoint.tagUid)
                            .put("name", checkpoint.name)
                            .put("location", settings.siteName ?: checkpoint.locationLabel)
                            .put("placementType", checkpoint.placementType.name)
                            .put("floorNumber", checkpoint.floorNumber?.toIntOrNull() ?: 0)
                            .put("description", checkpoint.description)
                            .put("gpsLatitude", checkpoint.gpsLatitude)
                            .put("gpsLongitude", checkpoint.gpsLongitude)
                            .put("gpsAccuracyMeters", checkpoint.gpsAccuracyMeters)
                            .put("capturedGpsLatitude", checkpoint.capturedGpsLatitude)
                            .put("capturedGpsLongitude", checkpoint.capturedGpsLongitude)
                            .put("capturedGpsAccuracyMeters", checkpoint.capturedGpsAccuracyMeters)
                            .put("damageProposed", checkpoint.damageProposed)
                            .put("missingProposed", checkpoint.missingProposed)
                            .put("replacesTagUid", checkpoint.replacesTagUid)
                            .put("changed", checkpoint.syncStatus == "NOT_QUEUED")
                            .put("updatedAt", toIsoInstant(checkpoint.updatedAtEpochMillis))
                    )
                }
            })
        // An unusable endpoint returns 0 after the revision may already have been queued; it stays
        // pending for the next call.
        val endpoint = apiBaseUrl.toSyncEndpoint("/api/mobile/nfc-checkpoints") ?: return 0
        val response = JSONObject(
            httpPostJson(
                endpoint,
                root.toString(),
                mapOf("X-Patrola-Device-Token" to token)
            )
        )
        // Status, revision and checkpoint count must all match, or nothing is marked as sent and
        // the revision stays pending.
        if (
            response.optString("status") != "accepted" ||
            response.optString("revision") != pending.revision ||
            response.optInt("checkpointCount", -1) != checkpoints.size
        ) {
            error("Server did not acknowledge NFC changes.")
        }
        // Acknowledgement happens in a second transaction, after the network call.
        database.withTransaction {
            val currentSettings = appSettingsDao.getSettings()
            // When the token changed during the upload, for example through unenrolment or
            // re-pairing, the acknowledgement is dropped.
            if (currentSettings?.enterpriseSyncToken != token) {
                return@withTransaction
            }
            for (checkpoint in checkpoints.filter { it.syncStatus == "NOT_QUEUED" }) {
                val current = checkpointDao.getCheckpointById(checkpoint.checkpointId)
                // Only rows still equal to what was sent become QUEUED; a row edited during the
                // upload stays NOT_QUEUED for the next revision.
                if (current == checkpoint) {
                    checkpointDao.updateCheckpointSyncStatus(checkpoint.checkpointId, "QUEUED", checkpoint.updatedAtEpochMillis)
                }
            }
            // Clears the sent NFC revision from the outbox.
            database.syncOutboxDao().acknowledge(
                "nfc",
                PENDING_WITHOUT_QUEUE,
                pending.revision
            )
            // Once a snapshot was acknowledged for this key, later calls no longer queue a
            // snapshot revision by themselves.
            snapshotPreferences.edit().putInt(snapshotKey, 1).apply()
            // The NFC sync reason is cleared only when no newer revision was queued meanwhile.
            if (database.syncOutboxDao().pendingNfc() == null) {
                clearEnterpriseNfcSyncPending()
            }
        }
        // Returns how many checkpoints were sent, not how many were marked QUEUED.
        checkpoints.size
    }

    // Schedules a background sync when enterprise mode is fully configured; the upload
    // result is not available here, so null is always returned.
    suspend fun syncEnterprisePatrolActivityIfConfigured(): EnterprisePatrolActivityUploadResult? {
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        if (cleanAppMode(settings.appMode) != "Enterprise") return null
        // Both values are only checked for presence; the worker reads the settings again itself.
        settings.enterpriseSyncApiBaseUrl.cleanOptional() ?: return null
        settings.enterpriseSyncToken.cleanOptional() ?: return null

        // Enqueues the background sync with the application context.
        PatrolSyncScheduler.enqueue(database.applicationContext)
        return null
    }

    // Gathers pending outbox records, builds the JSON payload, posts it to the server,
    // checks the acknowledgement and settles the uploaded batch in one transaction.
    suspend fun uploadEnterprisePatrolActivity(
        syncApiBaseUrl: String,
        syncToken: String
    ): EnterprisePatrolActivityUploadResult? = uploadMutex.withLock {
        // Runs under the shared uploadMutex, so two uploads never send the same pending batch at
        // once.
        val settings = appSettingsDao.getSettings()
        // check throws when the token or mode changed since the caller read them, so a batch is
        // never sent with stale credentials.
        check(
            settings?.enterpriseSyncToken == syncToken &&
                settings.appMode == "Enterprise"
        ) { "Enrollment changed; upload cancelled." }
        // An unusable endpoint returns null, and the batch stays pending.
        val endpoint = toSyncEndpoint(syncApiBaseUrl, "/api/mobile/patrol-activity") ?: return@withLock null
        // An empty outbox returns null without a request.
        val pending = database.syncOutboxDao().pending()
        if (pending.isEmpty()) return@withLock null
        val issueReports = issueReportDao.getReportsByIds(pending.filter { it.kind == "issue" }.map { it.recordId })
        val pendingSessionIds = pending.filter { it.kind == "session" }.map { it.recordId }
        // Sessions referenced by pending issue reports are sent too, so the server can link each
        // report to its run.
        val reportSessionIds = issueReports.mapNotNull { it.patrolSessionId }
        val patrolSessions = patrolSessionDao.getSessionsByIds((pendingSessionIds + reportSessionIds).distinct())
        val attendanceEvents = loginLogDao.getLogsByIds(pending.filter { it.kind == "attendance" }.map { it.recordId })
        // Counts every stored report for each session, not only the pending ones.
        val eventReportCounts = patrolSessions.associate { it.patrolSessionId to issueReportDao.getIssueReportsForSession(it.patrolSessionId).size }

        // Each run carries all of its checkpoint scans; ids are sent as strings under the source*
        // keys.
        val patrolRuns = JSONArray().also { array ->
            patrolSessions.forEach { session ->
                val checkpointScans = nfcScanDao.getScansForSession(session.patrolSessionId).map { scan ->
                    JSONObject()
                        .put("sourceScanId", scan.nfcScanId.toString())
                        .put("sourceCheckpointId", scan.checkpointId.toString())
                        .put("tagUid", scan.tagUid)
                        .put("scanOrder", scan.scanOrder)
                        .put("matchedExpectedCheckpoint", scan.matchedExpectedCheckpoint)
                        .put("matchedExpectedOrder", scan.matchedExpectedOrder)
                        .put("gpsLatitude", scan.gpsLatitude)
                        .put("gpsLongitude", scan.gpsLongitude)
                        .put("gpsAccuracyMeters", scan.gpsAccuracyMeters)
                        .put("distanceFromCheckpointMeters", scan.distanceFromCheckpointMeters)
                        .put("allowedRadiusMeters", scan.allowedRadiusMeters)
                        .put("scannedAt", toIsoInstant(scan.scannedAtEpochMillis))
                }
                // Optional values such as endedAt may be null; org.json's put with a null value
                // drops that key from the object.
                array.put(
                    JSONObject()
                        .put("sourceSessionId", session.patrolSessionId.toString())
                        .put("status", session.status.name)
                        .put("startedAt", toIsoInstant(session.startedAtEpochMillis))
                        .put("endedAt", session.endedAtEpochMillis?.let(::toIsoInstant))
                        .put("startedWithinWindow", session.startedWithinWindow)
                        .put("allRequiredCheckpointsScanned", session.allRequiredCheckpointsScanned)
                        .put("noMovementDetected", session.noMovementDetected)
                        .put("validationNotes", session.validationNotes)
                        .put("totalDistanceMeters", session.totalDistanceMeters)
                        .put("issueReportCount", eventReportCounts[session.patrolSessionId] ?: 0)
                        .put("checkpointScans", JSONArray(checkpointScans))
                )
            }
        }
        // One entry for each pending issue report, with the session, checkpoint and reporter ids
        // as strings.
        val issueReportsJson = JSONArray().also { array ->
            issueReports.forEach { report ->
                array.put(
                    JSONObject()
                        .put("sourceReportId", report.issueReportId.toString())
                        .put("sourceSessionId", report.patrolSessionId?.toString())
                        .put("sourceCheckpointId", report.checkpointId?.toString())
                        .put("reportedBySourceUserId", report.reportedByUserId?.toString())
                        .put("reportContext", report.reportContext)
                        .put("issue", report.issue)
                        .put("urgency", report.urgency)
                        .put("notes", report.notes)
                        .put("gpsLatitude", report.gpsLatitude)
                        .put("gpsLongitude", report.gpsLongitude)
                        .put("actionToBeTaken", report.actionToBeTaken)
                        .put("actionTakenConfirmed", report.actionTakenConfirmed)
                        .put("createdAt", toIsoInstant(report.createdAtEpochMillis))
                        .put("incidentConfigRevision", report.incidentConfigRevision)
                )
            }
        }
        // One entry for each pending login log; logout time and user id may be absent.
        val attendanceJson = JSONArray().also { array ->
            attendanceEvents.forEach { event ->
                array.put(
                    JSONObject()
                        .put("sourceLoginLogId", event.loginLogId.toString())
                        .put("sourceUserId", event.appUserId?.toString())
                        .put("userName", event.userName)
                        .put("userCompany", event.userCompany)
                        .put("personType", event.personType)
                        .put("phoneName", event.phoneName)
                        .put("appMode", event.appMode)
                        .put("siteName", event.siteName)
                        .put("siteAddress", event.siteAddress)
                        .put("loginMethod", event.loginMethod)
                        .put("loginAt", toIsoInstant(event.loginAtEpochMillis))
                        .put("logoutAt", event.logoutAtEpochMillis?.let(::toIsoInstant))
                        .put("durationMillis", event.durationMillis)
                )
            }
        }
        // One summary submission for each sent session, keyed by session id, so resending the same
        // session reuses the same id.
        val reportSubmissions = JSONArray().also { array ->
            patrolSessions.forEach { session ->
                array.put(
                    JSONObject()
                        .put("sourceReportSubmissionId", "session-${session.patrolSessionId}-summary")
                        .put("sourceSessionId", session.patrolSessionId.toString())
                        .put("reportType", "patrol_summary")
                        .put("status", "ready_for_admin_review")
                        .put("subject", "Patrola report #${session.patrolSessionId}")
                        .put(
                            "submittedAt",
                            toIsoInstant(session.endedAtEpochMillis ?: session.updatedAtEpochMillis)
                        )
                )
            }
        }
        // The four arrays together form one request body.
        val body = JSONObject()
            .put("patrolRuns", patrolRuns)
            .put("issueReports", issueReportsJson)
            .put("attendanceEvents", attendanceJson)
            .put("reportSubmissions", reportSubmissions)
            .toString()
        val responseBody = httpPostJson(
            url = endpoint,
            body = body,
            headers = mapOf("X-Patrola-Device-Token" to syncToken.trim())
        )
        val response = JSONObject(responseBody)
        // Any status other than accepted throws, and the batch stays pending.
        check(response.optString("status") == "accepted") { "Server did not acknowledge activity upload." }
        val counts = response.optJSONObject("counts") ?: error("Missing server acknowledgement counts.")
        // Runs, reports and attendance must match the sent counts; scans and report submissions
        // are not compared.
        check(
            counts.optInt("patrolRuns", -1) == patrolSessions.size &&
                counts.optInt("issueReports", -1) == issueReports.size &&
                counts.optInt("attendanceEvents", -1) == attendanceEvents.size
        ) { "Server did not acknowledge all records; retaining the upload batch." }
        // Settles exactly the outbox rows read at the start, in one transaction.
        database.withTransaction { UploadBatchAcknowledger(pending, this@PatrolRepository).acknowledgeAll() }
        // The result echoes the server's counts, with 0 for any count the response lacks.
        EnterprisePatrolActivityUploadResult(
            status = response.optString("status", "accepted"),
            patrolRuns = counts.optInt("patrolRuns"),
            checkpointScans = counts.optInt("checkpointScans"),
            issueReports = counts.optInt("issueReports"),
            attendanceEvents = counts.optInt("attendanceEvents"),
            reportSubmissions = counts.optInt("reportSubmissions"),
            rawPayload = responseBody
        )
    }

    /**
     * Inserts defaults only when no settings row exists, and the built-in country list only when
     * no countries are stored.
     */
    private suspend fun ensureDefaultSettings() {
        if (appSettingsDao.getSettings() == null) {
            appSettingsDao.upsertSettings(defaultAppSettings())
        }
        // first() takes one snapshot of the countries.
        if (holidayCountryDao.observeCountries().first().isEmpty()) {
            holidayCountryDao.upsertCountries(defaultEuropeanHolidayCountries())
        }
    }

    /**
     * Flags the settings for enterprise sync; nfc_checkpoint* reasons also queue a new NFC
     * revision and enqueue background sync.
     */
    internal suspend fun markEnterpriseSyncPending(
        settings: AppSettingsEntity,
        reason: String,
        updatedAtEpochMillis: Long = System.currentTimeMillis()
    ) {
        // Outside Enterprise mode nothing is written at all, not even updatedAt.
        if (settings.appMode != "Enterprise") return
        // Example: "nfc_checkpoint_changed" on an NFC-capable phone queues a revision;
        // "admin_password_changed" only sets the flag.
        if (settings.enterpriseNfcSyncAble && reason.startsWith("nfc_checkpoint")) {
            database.syncOutboxDao().queueNfc(UUID.randomUUID().toString())
            PatrolSyncScheduler.enqueue(database.applicationContext)
        }
        // Writes the settings object the caller passed in, so the caller must pass the current
        // row.
        appSettingsDao.upsertSettings(
            settings.copy(
                enterpriseSyncPending = true,
                enterpriseSyncReason = reason,
                updatedAtEpochMillis = updatedAtEpochMillis
            )
        )
    }

    /**
     * Clears the pending flag only when the current reason is an NFC reason, so a newer non-NFC
     * reason stays pending.
     */
    private suspend fun clearEnterpriseNfcSyncPending() {
        val settings = appSettingsDao.getSettings() ?: return
        if (settings.appMode != "Enterprise" || settings.enterpriseSyncReason?.startsWith("nfc_checkpoint") != true) return
        appSettingsDao.upsertSettings(
            settings.copy(
                enterpriseSyncPending = false,
                enterpriseSyncReason = null,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        )
    }

    suspend fun addCheckpoint(checkpoint: NewCheckpoint): Boolean {
        // Every write below runs in one Room transaction, so an exception rolls back the
        // checkpoint row, the schedule sync and the pending sync mark together.
        return database.withTransaction {
            // Returns whatever saveNfcCheckpoint returns.
            saveNfcCheckpoint(checkpoint)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Checkpoints
    // ─────────────────────────────────────────────────────────────────────────

    suspend fun updateCheckpoint(checkpoint: CheckpointUpdate): Boolean {
        // Every check and write runs in one transaction, so a concurrent edit cannot slip in
        // between the tag check and the update.
        return database.withTransaction {
        val existing = checkpointDao.getCheckpointById(checkpoint.checkpointId) ?: return@withTransaction false
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // A checkpoint confirmed on the web cannot be edited locally in Enterprise mode.
        if (settings.appMode == "Enterprise" && existing.confirmedOnWeb) {
            return@withTransaction false
        }
        // A tag that normalizedPhysicalNfcUid rejects fails the edit.
        val tagUid = normalizedPhysicalNfcUid(checkpoint.tagUid) ?: return@withTransaction false
        val name = checkpoint.name.trim()
        val locationLabel = checkpoint.locationLabel.trim()
        if (tagUid.isBlank() || name.isBlank() || locationLabel.isBlank()) return@withTransaction false
        // Indoor checkpoints need a valid floor; outdoor ones store a null floor.
        if (checkpoint.placementType == NfcPlacementType.INDOOR && !isValidIndoorFloor(checkpoint.floorNumber)) return@withTransaction false
        val normalizedFloorNumber = if (checkpoint.placementType == NfcPlacementType.INDOOR) {
            normalizedIndoorFloor(checkpoint.floorNumber)
        } else {
            null
        }
        // The tag may belong to this checkpoint, but not to another active one.
        val activeTag = checkpointDao.getActiveCheckpointByTagUid(tagUid)
        if (activeTag != null && activeTag.checkpointId != checkpoint.checkpointId) return@withTransaction false
        if (!settings.nfcUserTagSharingEnabled) {
            val userWithTag = appUserDao.getUserByNfcTagUid(tagUid)
            if (userWithTag != null) return@withTransaction false
        }
        // An assigned user must exist with role USER; a missing user fails too, because its role
        // is null.
        checkpoint.assignedUserId?.let { userId ->
            val assignedUser = appUserDao.getUserById(userId)
            if (assignedUser?.role != AppUserRole.USER) return@withTransaction false
        }
        val now = System.currentTimeMillis()
        // Any difference in latitude, longitude or accuracy counts as a GPS change.
        val gpsChanged = checkpoint.gpsLatitude != existing.gpsLatitude ||
            checkpoint.gpsLongitude != existing.gpsLongitude ||
            checkpoint.gpsAccuracyMeters != existing.gpsAccuracyMeters
        // An unchanged edit returns true without writing. A mandatory checkpoint never takes this
        // path, so saving it always rewrites the row with mandatory false.
        if (
            !gpsChanged &&
            checkpoint.correctedPosition == null &&
            existing.tagUid == tagUid &&
            existing.name == name &&
            existing.locationLabel == locationLabel &&
            existing.placementType == checkpoint.placementType &&
            existing.floorNumber == normalizedFloorNumber &&
            existing.description == cleanOptional(checkpoint.description) &&
            existing.assignedUserId == checkpoint.assignedUserId &&
            existing.broken == checkpoint.broken &&
            !existing.mandatory
        ) {
            return@withTransaction true
        }
        // Captured coordinates follow the new GPS values only when they changed, and the
        // correction time is reset then. withDraftPosition applies a corrected position when one
        // is given.
        val entity = existing.copy(
            capturedGpsLatitude = if (gpsChanged) checkpoint.gpsLatitude else existing.capturedGpsLatitude,
            capturedGpsLongitude = if (gpsChanged) checkpoint.gpsLongitude else existing.capturedGpsLongitude,
            capturedGpsAccuracyMeters = if (gpsChanged) checkpoint.gpsAccuracyMeters else existing.capturedGpsAccuracyMeters,
            positionCorrectedAtEpochMillis = if (gpsChanged) null else existing.positionCorrectedAtEpochMillis,
            name = name,
            tagUid = tagUid,
            locationLabel = locationLabel,
            placementType = checkpoint.placementType,
            floorNumber = if (checkpoint.placementType == NfcPlacementType.INDOOR) {
                normalizedIndoorFloor(checkpoint.floorNumber)
            } else {
                null
            },
            description = cleanOptional(checkpoint.description),
            assignedUserId = checkpoint.assignedUserId,
            gpsLatitude = checkpoint.gpsLatitude,
            gpsLongitude = checkpoint.gpsLongitude,
            gpsAccuracyMeters = checkpoint.gpsAccuracyMeters,
            mandatory = false,
            broken = checkpoint.broken,
            syncStatus = if (settings.appMode == "Enterprise") "NOT_QUEUED" else existing.syncStatus,
            updatedAtEpochMillis = now,
        ).withDraftPosition(checkpoint.correctedPosition, now)
        checkpointDao.updateCheckpoint(entity)
        // Enterprise mode marks an NFC change and queues a revision; other modes write nothing
        // here.
        markEnterpriseSyncPending(settings, "nfc_checkpoint_changed", now)
        true
        }
    }

    /**
     * Example: a tag held by checkpoint 4 is available for checkpoint 4 but not for checkpoint 7,
     * and not for a null currentCheckpointId.
     */
    suspend fun isNfcTagAvailableForCheckpoint(tagUid: String, currentCheckpointId: Long? = null): Boolean {
        // Unlike the user check, this uses the physical-tag normalizer; a rejected UID is
        // unavailable.
        val normalizedTag = normalizedPhysicalNfcUid(tagUid) ?: return false
        val existingTag = checkpointDao.getActiveCheckpointByTagUid(normalizedTag)
        val existingUserTag = appUserDao.getUserByNfcTagUid(normalizedTag)
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        return normalizedTag.isNotBlank() &&
            (settings.nfcUserTagSharingEnabled || existingUserTag == null) &&
            (existingTag == null || existingTag.checkpointId == currentCheckpointId)
    }

    // Binds a scanned NFC tag (and optionally a fresh GPS fix) to an active checkpoint,
    // all within one database transaction.
    suspend fun assignCheckpointNfcTag(
        checkpointId: Long,
        tagUid: String,
        gpsSample: GpsLocationSample?,
        scanLocationLabel: String?
    ): Boolean {
        // Lookup, checks and update share one transaction.
        return database.withTransaction {
            val checkpoint = checkpointDao.getCheckpointById(checkpointId) ?: return@withTransaction false
            // Inactive checkpoints cannot get a tag.
            if (!checkpoint.isActive) return@withTransaction false

            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            if (settings.appMode == "Enterprise" && checkpoint.confirmedOnWeb) {
                return@withTransaction false
            }

            val normalizedTagUid = normalizedPhysicalNfcUid(tagUid) ?: return@withTransaction false
            // The tag must be free, apart from this checkpoint's own tag, and, unless sharing is
            // enabled, unused by users.
            if (!isNfcTagAvailableForCheckpoint(normalizedTagUid, checkpointId)) return@withTransaction false

            // Nothing changes: same tag, no new GPS fix and the same label.
            if (
                checkpoint.tagUid == normalizedTagUid &&
                gpsSample == null &&
                (scanLocationLabel.cleanOptional() ?: checkpoint.locationLabel) == checkpoint.locationLabel
            ) {
                // Returns true without writing, so no sync revision is queued for a repeat scan.
                return@withTransaction true
            }

            val now = System.currentTimeMillis()
            // A new GPS fix replaces both the captured and the displayed coordinates and resets
            // the correction time; without one, all of them are kept.
            checkpointDao.updateCheckpoint(
                checkpoint.copy(
                    capturedGpsLatitude = gpsSample?.latitude ?: checkpoint.capturedGpsLatitude,
                    capturedGpsLongitude = gpsSample?.longitude ?: checkpoint.capturedGpsLongitude,
                    capturedGpsAccuracyMeters = gpsSample?.accuracyMeters ?: checkpoint.capturedGpsAccuracyMeters,
                    positionCorrectedAtEpochMillis = if (gpsSample == null) checkpoint.positionCorrectedAtEpochMillis else null,
                    tagUid = normalizedTagUid,
                    locationLabel = scanLocationLabel.cleanOptional() ?: checkpoint.locationLabel,
                    gpsLatitude = gpsSample?.latitude ?: checkpoint.gpsLatitude,
                    gpsLongitude = gpsSample?.longitude ?: checkpoint.gpsLongitude,
                    gpsAccuracyMeters = gpsSample?.accuracyMeters ?: checkpoint.gpsAccuracyMeters,
                    syncStatus = if (settings.appMode == "Enterprise") {
                        "NOT_QUEUED"
                    } else {
                        checkpoint.syncStatus
                    },
                    updatedAtEpochMillis = now
                )
            )
            // Only Enterprise mode flags the phone scan for sync.
            if (settings.appMode == "Enterprise") {
                markEnterpriseSyncPending(settings, "nfc_checkpoint_phone_scan", now)
            }
            true
        }
    }

    // Imports a country's holiday calendar from a JSON object into the local database,
    // replacing the stored holidays of each year it contains.
    private suspend fun importEnterpriseHolidayCalendar(calendar: JSONObject?, countryCode: String, now: Long) {
        // A calendar without cachedHolidays changes nothing.
        val cachedHolidays = calendar?.optJSONArray("cachedHolidays") ?: return
        val entities = buildList {
            for (index in 0 until cachedHolidays.length()) {
                val item = cachedHolidays.optJSONObject(index) ?: continue
                // Entries without a date are skipped; missing names fall back to the other name,
                // then to the date.
                val date = optCleanString(item, "date") ?: continue
                add(
                    HolidayDateEntity(
                        countryCode,
                        date,
                        optCleanString(item, "localName")
                            ?: optCleanString(item, "name")
                            ?: date,
                        optCleanString(item, "name")
                            ?: optCleanString(item, "localName")
                            ?: date,
                        "public",
                        now,
                    )
                )
            }
        }
        // With no valid entries, neither a country row nor any holiday is written.
        if (entities.isEmpty()) return
        // Makes sure the country exists for the selectors, named by holidayCountryDisplayName.
        holidayCountryDao.upsertCountries(
            listOf(HolidayCountryEntity(countryCode, holidayCountryDisplayName(countryCode, countryCode), now))
        )
        // Groups by the first four characters of each date; only a four-character group clears
        // that year before its holidays are upserted.
        entities
            .groupBy { it.date.take(4) }
            .forEach { (year, yearEntities) ->
                if (year.length == 4) holidayDateDao.deleteHolidaysForCountryYear(countryCode, year)
                holidayDateDao.upsertHolidays(yearEntities)
            }
    }

    suspend fun deleteCheckpoint(checkpointId: Long): Boolean {
        // Works on the active checkpoint list, so deleting an already inactive or unknown id
        // returns false.
        return database.withTransaction {
            val checkpoint = checkpointDao.observeActiveCheckpoints()
                .first()
                .find { it.checkpointId == checkpointId }
                ?: return@withTransaction false
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            // In Enterprise mode, checkpoints already confirmed on the web can't be deleted locally.
            if (settings.appMode == "Enterprise" && checkpoint.confirmedOnWeb) {
                return@withTransaction false
            }
            val nowEpochMillis = System.currentTimeMillis()
            // Soft delete: the checkpoint is deactivated rather than removed.
            checkpointDao.updateCheckpoint(
                checkpoint.copy(
                    isActive = false,
                    updatedAtEpochMillis = nowEpochMillis,
                ),
            )
            // The checkpoint is removed from every schedule before the remaining links are
            // renumbered.
            patrolScheduleDao.deleteCheckpointFromSchedules(checkpointId)
            patrolScheduleDao.getActiveSchedules().forEach { schedule ->
                val checkpointDetails = patrolScheduleDao.getCheckpointDetailsForSchedule(schedule.scheduleId)
                // Renumbers without gaps: required orders 1, 3, 4 left after a removal become 1,
                // 2, 3, in the order the details query returns.
                val remainingCheckpointIds = checkpointDetails
                    .mapIndexed { index, detail ->
                        ScheduleCheckpointEntity(
                            scheduleId = schedule.scheduleId,
                            checkpointId = detail.checkpointId,
                            requiredOrder = index + 1,
                        )
                    }
                patrolScheduleDao.replaceScheduleCheckpoints(schedule.scheduleId, remainingCheckpointIds)
                // The minimum becomes the number of remaining checkpoints, broken ones included.
                patrolScheduleDao.updateSchedule(
                    schedule.copy(
                        minimumCheckpointCount = checkpointDetails.size,
                        updatedAtEpochMillis = nowEpochMillis,
                    ),
                )
            }
            // Enterprise mode queues an NFC revision for the deletion.
            markEnterpriseSyncPending(
                settings = settings,
                reason = "nfc_checkpoint_changed",
                updatedAtEpochMillis = nowEpochMillis,
            )
            true
        }
    }

    suspend fun markCheckpointBroken(checkpointId: Long, missing: Boolean = false): Boolean {
        // Inactive or unknown checkpoints return false.
        return database.withTransaction {
            val checkpoint = checkpointDao.getCheckpointById(checkpointId) ?: return@withTransaction false
            if (!checkpoint.isActive) {
                return@withTransaction false
            }
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            val nowEpochMillis = System.currentTimeMillis()
            // Exactly one flag is set: Enterprise mode proposes the damage to the web, any other
            // mode marks the checkpoint broken locally.
            checkpointDao.updateCheckpoint(
                checkpoint.copy(
                    broken = settings.appMode != "Enterprise",
                    damageProposed = settings.appMode == "Enterprise",
                    missingProposed = missing,
                    updatedAtEpochMillis = nowEpochMillis,
                ),
            )
            // The nfc_checkpoint reason queues an NFC revision on sync-capable Enterprise phones.
            markEnterpriseSyncPending(
                settings = settings,
                reason = "nfc_checkpoint_marked_broken",
                updatedAtEpochMillis = nowEpochMillis,
            )
            true
        }
    }

    /**
     * Swaps in a new physical tag for a damaged checkpoint and marks the change for upload.
     */
    suspend fun replaceDamagedCheckpoint(checkpointId: Long, tagUid: String): Boolean = database.withTransaction {
        val checkpoint = checkpointDao.getCheckpointById(checkpointId) ?: return@withTransaction false
        if (!checkpoint.isActive) return@withTransaction false
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        val normalizedTag = tagUid.normalizedPhysicalNfcUid() ?: return@withTransaction false
        // Re-using the current tag is rejected.
        if (normalizedTag == checkpoint.tagUid) return@withTransaction false
        // No checkpoint id is passed, so any active checkpoint already holding the new tag blocks
        // the swap.
        if (!isNfcTagAvailableForCheckpoint(normalizedTag)) return@withTransaction false
        val now = System.currentTimeMillis()
        // replacesTagUid keeps the first replaced tag: A replaced by B records A, and B replaced
        // later by C still records A.
        checkpointDao.updateCheckpoint(
            checkpoint.copy(
                tagUid = normalizedTag,
                replacesTagUid = checkpoint.replacesTagUid ?: checkpoint.tagUid,
                syncStatus = "NOT_QUEUED",
                confirmedOnWeb = false,
                damageProposed = false,
                updatedAtEpochMillis = now
            )
        )
        // The write always happens; markEnterpriseSyncPending itself does nothing outside
        // Enterprise mode.
        markEnterpriseSyncPending(settings, "nfc_checkpoint_replaced", now)
        true
    }

    /**
     * Moves a checkpoint by a relative step such as -1 or +1.
     */
    suspend fun moveCheckpointOrder(checkpointId: Long, direction: Int) {
        val currentList = checkpointDao.observeOrderedCheckpointDetails().first()
        val index = currentList.indexOfFirst { it.checkpointId == checkpointId }
        // An unknown id gives index -1; moveCheckpointToIndex looks the id up again and rejects
        // it, even when -1 + direction is a valid index.
        moveCheckpointToIndex(checkpointId, index + direction)
    }

    /**
     * Lookup, reorder and schedule rewrite share one transaction.
     */
    suspend fun moveCheckpointToIndex(checkpointId: Long, targetIndex: Int) = database.withTransaction {
        val currentList = checkpointDao.observeOrderedCheckpointDetails().first()
        val currentIndex = currentList.indexOfFirst { it.checkpointId == checkpointId }
        
        // An unknown id, an out-of-range target or a move to the same place does nothing.
        if (currentIndex in currentList.indices && targetIndex in currentList.indices && currentIndex != targetIndex) {
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            // In Enterprise mode a checkpoint confirmed on the web keeps its position
            val lockedOnWeb = settings.appMode == "Enterprise" && currentList[currentIndex].confirmedOnWeb
            
            if (!lockedOnWeb) {
                val mutableList = currentList.toMutableList()
                val item = mutableList.removeAt(currentIndex)
                // Example: [A, B, C] with C moved to index 0 becomes [C, A, B].
                mutableList.add(targetIndex, item)
                
                // Creates a whole-day schedule when none exists, so the new order has a schedule
                // to be stored in.
                if (observePrimaryScheduleSnapshot(patrolScheduleDao) == null) {
                    createDefaultSchedule(System.currentTimeMillis())
                }
                
                val newIds = mutableList.map { it.checkpointId }
                // Every active schedule gets the full new list, with orders starting at 1.
                syncActiveSchedulesToCheckpointIds(newIds, settings.nfcRequiredScanOrder, System.currentTimeMillis())
                // The order change queues an NFC revision on sync-capable Enterprise phones.
                markEnterpriseSyncPending(settings, "nfc_checkpoint_order_changed")
            }
        }
    }

    // Floor maps are not supported; these calls always report failure
    suspend fun addFloorMap(floorMap: NewFloorMap): Boolean = false
    suspend fun deleteFloorMap(floorMapId: Long): Boolean = false
    suspend fun setFloorMapPoint(floorMapId: Long, checkpointId: Long, imageXFraction: Float, imageYFraction: Float): Boolean = false
    /**
     * Adds an active schedule for a new time window when it does not overlap an existing active
     * schedule.
     */
    suspend fun addPatrolTimeWindow(window: NewPatrolTimeWindow): Boolean {
        // The start must lie in 0..1439 and the duration in 1..1440.
        if (window.startMinuteOfDay !in 0..<DayMinutes) return false
        if (window.durationMinutes !in 1..DayMinutes) return false

        val now = System.currentTimeMillis()
        // The end wraps past midnight: start 1320 with duration 180 gives end 60.
        val endMinuteOfDay = (window.startMinuteOfDay + window.durationMinutes) % DayMinutes
        val existingSchedules = patrolScheduleDao.getActiveSchedules()
        // Any overlap with an active schedule rejects the window.
        if (existingSchedules.any { it.overlaps(window) }) return false

        val appSettings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Broken checkpoints are left out, both from the schedule's links and from its minimum
        // count.
        val checkpoints = checkpointDao.observeOrderedCheckpointDetails()
            .first()
            .filter { !it.broken }

        // The grace period is copied from the primary schedule, or 10 minutes when there is none.
        val primarySchedule = patrolScheduleDao.observePrimaryScheduleSnapshot()
        val scheduleId = patrolScheduleDao.insertSchedule(
            PatrolScheduleEntity(
                name = window.toScheduleName(),
                guardId = guardDao.observePrimaryGuardSnapshot()?.guardId,
                startMinuteOfDay = window.startMinuteOfDay,
                endMinuteOfDay = endMinuteOfDay,
                daysOfWeekMask = window.kind.daysOfWeekMask(),
                gracePeriodMinutes = primarySchedule?.gracePeriodMinutes ?: 10,
                checkpointOrderRequired = appSettings.nfcRequiredScanOrder,
                minimumCheckpointCount = checkpoints.size,
                isActive = true,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now
            )
        )

        // Links every non-broken checkpoint, in display order, with required orders from 1.
        patrolScheduleDao.upsertScheduleCheckpoints(
            checkpoints.mapIndexed { index, checkpoint ->
                ScheduleCheckpointEntity(
                    scheduleId = scheduleId,
                    checkpointId = checkpoint.checkpointId,
                    requiredOrder = index + 1
                )
            }
        )
        return true
    }

    // Soft delete: the schedule is kept but marked inactive.
    suspend fun deletePatrolTimeWindow(scheduleId: Long): Boolean {
        // Soft delete: the schedule's checkpoint links are left in place.
        val schedule = patrolScheduleDao.getScheduleById(scheduleId) ?: return false
        patrolScheduleDao.updateSchedule(
            schedule.copy(
                isActive = false,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        )
        return true
    }

    suspend fun startPatrol(
        startedByUserId: Long?,
        phoneIdentity: PhoneIdentity
    ) {
        // The active-session check and the insert share one transaction, so two calls cannot both
        // start a session.
        database.withTransaction {
            // Only one patrol session may be active at a time.
            if (patrolSessionDao.observeActiveSessionSnapshot() != null) return@withTransaction
            val guard = guardDao.observePrimaryGuardSnapshot()
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            // Holidays for the cleaned country code, read once as a set of date strings.
            val holidayDates = holidayDateDao.observeHolidayDatesForCountry(settings.countryCode.cleanCountryCode())
                .first()
                .toSet()
            val schedules = patrolScheduleDao.getActiveSchedules()
            val currentSchedule = selectCurrentSchedule(schedules, holidayDates)
            val now = System.currentTimeMillis()
            // A refused start throws IllegalStateException; the transaction rolls back and no
            // session is stored.
            check(
                patrolStartAllowed(
                    restricted = settings.restrictStartToSchedule,
                    schedules = schedules,
                    holidays = holidayDates,
                    now = now
                )
            ) {
                "Patrol can only start within the scheduled time window."
            }
            // Missing phone details fall back to fixed labels, so the session always has a phone
            // id, name and mode.
            patrolSessionDao.insertSession(
                PatrolSessionEntity(
                    startedByUserId = startedByUserId,
                    scheduleId = currentSchedule?.scheduleId,
                    guardId = guard?.guardId,
                    phoneId = phoneIdentity.phoneId.cleanOptional() ?: "unknown-phone",
                    phoneName = phoneIdentity.phoneName.cleanOptional() ?: "Patrola phone",
                    appMode = phoneIdentity.appMode.cleanOptional() ?: "Enterprise",
                    status = PatrolSessionStatus.ACTIVE,
                    startedAtEpochMillis = now,
                    endedAtEpochMillis = null,
                    startedWithinWindow = currentSchedule?.let { schedule ->
                        isWithinScheduleWindow(now, schedule, holidayDates)
                    } ?: true,
                    startedEarly = currentSchedule?.let {
                        isEarlyPatrolStart(
                            schedule = it,
                            holidays = holidayDates,
                            now = now
                        )
                    } ?: false,
                    createdAtEpochMillis = now,
                    updatedAtEpochMillis = now
                )
            )
            // Only enqueues the background sync; the upload runs later.
            syncEnterprisePatrolActivityIfConfigured()
        }
    }

    /**
     * Matches active checkpoints only, after normalizing the tag.
     */
    suspend fun checkpointIdForTag(tagUid: String): Long? =
        checkpointDao.getActiveCheckpointByTagUid(tagUid.toNormalizedTagUid())?.checkpointId

    // Ends the active patrol. It counts as completed only when every expected checkpoint
    // was scanned, and in order when the schedule requires it.
    suspend fun stopPatrol() {
        // Reading the scans and finishing the session share one transaction.
        database.withTransaction {
            val activeSession = observeActiveSessionSnapshot(patrolSessionDao) ?: return@withTransaction

            val scanCount = nfcScanDao.getScanCountForSession(activeSession.patrolSessionId)
            val expectedCheckpointDetails = activeSession.scheduleId
                ?.let { scheduleId -> patrolScheduleDao.getCheckpointDetailsForSchedule(scheduleId) }
                .orEmpty()
            // A session without a schedule expects no checkpoints.
            val expectedCheckpointIds = expectedCheckpointDetails
                .map { detail -> detail.checkpointId }
                .toSet()
            val scans = nfcScanDao.getScansForSession(activeSession.patrolSessionId)
            val scannedCheckpointIds = scans.map { scan -> scan.checkpointId }.toSet()
            // Without a schedule, the order is never required.
            val orderRequired = activeSession.scheduleId
                ?.let { scheduleId -> patrolScheduleDao.getScheduleById(scheduleId)?.checkpointOrderRequired }
                ?: false
            val allOrdersMatch = !orderRequired || scans.all { scan -> scan.matchedExpectedOrder }
            // At least one scan is always needed. Example: an unscheduled session with one scan
            // completes, because there is nothing to miss; with zero scans it is INCOMPLETE.
            val completedAllExpectedCheckpoints = scanCount > 0 &&
                allOrdersMatch &&
                expectedCheckpointIds.all { checkpointId -> checkpointId in scannedCheckpointIds }

            val now = System.currentTimeMillis()

            // The first matching case sets the note, so a patrol without scans reports that even
            // when the order was also wrong.
            val finalisedStatus = when {
                scanCount == 0 -> "Patrol ended without checkpoint scans."
                !allOrdersMatch -> "Patrol has out-of-order checkpoint scans."
                completedAllExpectedCheckpoints && activeSession.startedEarly ->
                    "Early patrol."
                completedAllExpectedCheckpoints -> "Patrol completed."
                else -> "Patrol stopped before all checkpoints were scanned."
            }

            // COMPLETED and INCOMPLETE are the only end states stored here.
            patrolSessionDao.updateSession(
                activeSession.copy(
                    status = when {
                        completedAllExpectedCheckpoints -> PatrolSessionStatus.COMPLETED
                        else -> PatrolSessionStatus.INCOMPLETE
                    },
                    allRequiredCheckpointsScanned = completedAllExpectedCheckpoints,
                    validationNotes = finalisedStatus,
                    endedAtEpochMillis = now,
                    updatedAtEpochMillis = now
                )
            )
            // Queues the finished session for upload.
            syncEnterprisePatrolActivityIfConfigured()
        }
    }

    suspend fun deleteReportSession(sessionId: Long): Boolean {
        // True when at least one row was deleted.
        return patrolSessionDao.deleteSession(sessionId) > 0
    }

    /**
     * Rewrites the checkpoint links of every active schedule to the given list, with orders from
     * 1.
     */
    internal suspend fun syncActiveSchedulesToCheckpointIds(
        checkpointIds: List<Long>,
        checkpointOrderRequired: Boolean,
        updatedAtEpochMillis: Long
    ) {
        val activeCheckpointsById = checkpointIds.mapNotNull { checkpointId ->
            checkpointDao.getCheckpointById(checkpointId)?.let { checkpointId to it }
        }.toMap()

        // Every active schedule gets the same list, with requiredOrder starting at 1.
        patrolScheduleDao.getActiveSchedules().forEach { schedule ->
            val scheduleCheckpoints = checkpointIds.mapIndexed { index, checkpointId ->
                ScheduleCheckpointEntity(
                    scheduleId = schedule.scheduleId,
                    checkpointId = checkpointId,
                    requiredOrder = index + 1
                )
            }

            patrolScheduleDao.replaceScheduleCheckpoints(
                scheduleId = schedule.scheduleId,
                checkpoints = scheduleCheckpoints
            )

            // Only checkpoints that exist and are not broken count towards the schedule.
            val activeCheckpointCount = checkpointIds.count { checkpointId ->
                activeCheckpointsById[checkpointId]?.broken == false
            }

            // Count can be smaller than the rows just written. With ids [5, 7, 9], where 7 is
            // broken and 9 is not found, three rows are stored but minimumCheckpointCount becomes 1.
            patrolScheduleDao.updateSchedule(
                schedule.copy(
                    minimumCheckpointCount = activeCheckpointCount,
                    checkpointOrderRequired = checkpointOrderRequired,
                    updatedAtEpochMillis = updatedAtEpochMillis
                )
            )
        }
    }

    /**
     * Returns null when no session exists.
     */
    suspend fun buildLatestReportEmailPayload(): ReportEmailPayload? {
        val session = patrolSessionDao.observeLatestSession().first() ?: return null
        return buildReportEmailPayload(session)
    }

    // Builds the plain-text and HTML email report for a patrol session from its scans,
    // issue reports, schedule checkpoints, active users and guards, and the app settings.
    suspend fun buildReportEmailPayload(session: PatrolSessionEntity): ReportEmailPayload {
        // Builds the email text for one session.
        val scans = nfcScanDao.getScansForSession(session.patrolSessionId)
        // associateBy keeps the last scan of each checkpoint, so a checkpoint scanned twice counts
        // once.
        val scanByCheckpointId = scans.associateBy { it.checkpointId }
        val issues = issueReportDao.getIssueReportsForSession(session.patrolSessionId)
        val scheduleCheckpoints = session.scheduleId
            ?.let { patrolScheduleDao.getCheckpointDetailsForSchedule(it) }
            .orEmpty()
        val activeUsers = appUserDao.observeActiveUsers().first()
        val activeGuards = guardDao.observeActiveGuards().first()
        // Falls back to "Unassigned" when no active user or guard matches the session.
        val patrolUserName = resolvePatrolUserName(session, activeUsers, activeGuards) ?: "Unassigned"
        val appSettings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // The site name comes before the company name in the report; neither one gives "Not set".
        val organizationName = appSettings.siteName?.takeIf { it.isNotBlank() }
            ?: appSettings.companyName?.takeIf { it.isNotBlank() }
            ?: "Not set"
        val organizationAddress = formatLocationAddress(appSettings)
        val organizationCompanyUnit = appSettings.companyContact?.takeIf { it.isNotBlank() }
        // Counts the last scan of each checkpoint whose order did not match.
        val outOfOrderCheckpointCount = scanByCheckpointId.values.count { !it.matchedExpectedOrder }
        val report = buildString {
            appendLine("Patrola report")
            organizationCompanyUnit?.let { appendLine("Dear $it,") }
            appendLine("Session ID: ${session.patrolSessionId}")
            appendLine("Site: $organizationName")
            appendLine("Address: $organizationAddress")
            appendLine("User: $patrolUserName")
            appendLine("Phone: ${session.phoneName}")
            appendLine("Phone ID: ${session.phoneId}")
            appendLine("Mode: ${session.appMode}")
            appendLine("Status: ${session.status}")
            appendLine("Started: ${session.startedAtEpochMillis.toDateTimeLabel()}")
            appendLine("Ended: ${session.endedAtEpochMillis?.toDateTimeLabel() ?: "Still active"}")
            appendLine("Checkpoints scanned: ${scanByCheckpointId.size}")
            // The line always says "not enforced", whatever the schedule requires.
            appendLine("Out of order: $outOfOrderCheckpointCount (not enforced)")
            appendLine("All required checkpoints scanned: ${if (session.allRequiredCheckpointsScanned) "Yes" else "No"}")
            appendLine("Started within window: ${if (session.startedWithinWindow) "Yes" else "No"}")
            appendLine("Distance: ${session.totalDistanceMeters.toDistanceLabel()}")
            appendLine("Checkpoints:")
            // A session without a schedule shows the "no required checkpoints" line.
            if (scheduleCheckpoints.isEmpty()) {
                appendLine("No required checkpoints configured for this patrol.")
            } else {
                scheduleCheckpoints.forEach { checkpoint ->
                    val scan = scanByCheckpointId[checkpoint.checkpointId]
                    appendLine(
                        checkpoint.toEmailReportLine(
                            scannedAtEpochMillis = scan?.scannedAtEpochMillis
                        )
                    )
                }
            }
            session.validationNotes
                ?.takeIf { it.isNotBlank() }
                ?.let { appendLine("Notes: $it") }
            appendIssueReports(issues)
        }.trim()

        // The HTML body is derived from the plain text, so both carry the same content.
        return ReportEmailPayload(
            sessionId = session.patrolSessionId,
            subject = "Patrola report #${session.patrolSessionId}",
            plainTextBody = report,
            htmlBody = report.toHtmlReportBody()
        )
    }

    suspend fun submitIssueReport(
        reportedByUserId: Long?,
        checkpointId: Long?,
        reportContext: String?,
        issue: String,
        urgency: String,
        notes: String?,
        gpsLatitude: Double?,
        gpsLongitude: Double?,
        actionToBeTaken: String?,
        actionTakenConfirmed: Boolean,
        occurredAtEpochMillis: Long
    ): Boolean {
        // Issue and urgency are trimmed; a blank one rejects the report.
        val cleanIssue = issue.trim()
        val cleanUrgency = urgency.trim()
        if (cleanIssue.isBlank() || cleanUrgency.isBlank()) return false
        val normalizedReportContext = cleanIssueReportContext(reportContext)

        val now = System.currentTimeMillis()
        // The report is linked to the active session when one exists, otherwise it stands alone.
        val activeSession = patrolSessionDao.observeActiveSessionSnapshot()
        // A future occurrence time is clamped to now; the current incident config revision is
        // stamped on the report.
        issueReportDao.insertIssueReport(
            IssueReportEntity(
                patrolSessionId = activeSession?.patrolSessionId,
                checkpointId = checkpointId,
                reportedByUserId = reportedByUserId,
                reportContext = normalizedReportContext,
                issue = cleanIssue,
                urgency = cleanUrgency,
                notes = notes.cleanOptional(),
                gpsLatitude = gpsLatitude,
                gpsLongitude = gpsLongitude,
                actionToBeTaken = actionToBeTaken.cleanOptional(),
                actionTakenConfirmed = actionTakenConfirmed,
                incidentConfigRevision = (appSettingsDao.getSettings() ?: defaultAppSettings()).incidentConfigRevision,
                createdAtEpochMillis = occurredAtEpochMillis.coerceAtMost(now)
            )
        )
        // Queues the report for upload; the method returns true once the row is stored.
        syncEnterprisePatrolActivityIfConfigured()
        return true
    }

    suspend fun recordNfcScan(
        tagUid: String,
        currentLocationSample: GpsLocationSample? = null
    ): NfcScanResult {
        // The scan is recorded inside one transaction, so its writes commit together.
        return database.withTransaction {
            recordNfcScanResult(tagUid, currentLocationSample)
        }
    }

    suspend fun loginUserByNfcTag(tagUid: String): LoginResult {
        // Tags are normalized before lookup, the same way they are stored.
        val normalizedTagUid = tagUid.toNormalizedTagUid()

        val user = appUserDao.getUserByNfcTagUid(normalizedTagUid)
            ?: return LoginResult.InvalidCredentials

        // Only USER accounts that may resume the current patrol can log in by tag.
        if (user.role != AppUserRole.USER || !canResumePatrolAs(user.appUserId)) {
            return LoginResult.InvalidCredentials
        }

        return LoginResult.Success(user)
    }

    /**
     * Revoked phones refuse everyone; otherwise any user may start when no patrol is active.
     */
    suspend fun canResumePatrolAs(userId: Long): Boolean {
        val settings = appSettingsDao.getSettings()
        if (settings?.enterpriseSyncReason == "device_not_enrolled") {
            return false
        }

        val activeSnapshot = observeActiveSessionSnapshot(patrolSessionDao) ?: return true
        // A session with no starter user can be resumed by anyone.
        return activeSnapshot.startedByUserId == null || activeSnapshot.startedByUserId == userId
    }

    suspend fun isNfcTagAvailableForUser(tagUid: String, currentUserId: Long? = null): Boolean {
        // Blank tags, the shared login tag, and, unless sharing is enabled, checkpoint tags are
        // never available.
        val normalizedTag = tagUid.toNormalizedTagUid()
        val existingUser = appUserDao.getUserByNfcTagUid(normalizedTag)
        val existingCheckpoint = checkpointDao.getActiveCheckpointByTagUid(normalizedTag)
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        if (normalizedTag.isBlank() ||
            (!settings.nfcUserTagSharingEnabled && existingCheckpoint != null) ||
            cleanOptional(settings.sharedUserLoginNfcTagUid) == normalizedTag
        ) {
            return false
        }
        // && binds tighter than ||, so this reads: no holder, or the holder is the user being
        // edited.
        return existingUser == null || currentUserId != null && existingUser.appUserId == currentUserId
    }

    suspend fun recordGpsTrackPoint(sample: GpsLocationSample): GpsTrackResult {
        // Without an active session, nothing is stored.
        val session = observeActiveSessionSnapshot(patrolSessionDao) ?: return GpsTrackResult.NoActivePatrol
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Samples less accurate than 40 m are rejected.
        sample.accuracyMeters?.let { accuracy ->
            if (accuracy > 40f) {
                // Example: accuracy 55 is rejected with max 40; 40 exactly or a missing accuracy
                // is accepted.
                return GpsTrackResult.PoorAccuracy(
                    accuracyMeters = accuracy,
                    maxAllowedMeters = 40,
                )
            }
        }

        val previousTrackPoint = gpsTrackPointDao.getLatestPointForSession(session.patrolSessionId)
        // The first point of a session adds 0 m.
        val distanceDeltaMeters = previousTrackPoint?.distanceTo(sample) ?: 0.0
        val totalDistanceMeters = session.totalDistanceMeters + distanceDeltaMeters
        gpsTrackPointDao.insertPoint(
            GpsTrackPointEntity(
                patrolSessionId = session.patrolSessionId,
                recordedAtEpochMillis = sample.recordedAtEpochMillis,
                latitude = sample.latitude,
                longitude = sample.longitude,
                accuracyMeters = sample.accuracyMeters,
                speedMetersPerSecond = sample.speedMetersPerSecond,
                provider = sample.provider,
            ),
        )
        // The session's total distance grows by the step to the previous point.
        patrolSessionDao.updateSession(
            session.copy(
                totalDistanceMeters = totalDistanceMeters,
            ),
        )

        // The count is read after the insert, so it includes the new point.
        val trackPointsCount = gpsTrackPointDao.observePointsForSession(session.patrolSessionId).first().size
        return GpsTrackResult.Recorded(
            pointCount = trackPointsCount,
            totalDistanceMeters = totalDistanceMeters,
        )
    }

    /**
     * Keeps the schedule order and copies each checkpoint's fields, adding whether it was scanned.
     */
    private fun List<ScheduleCheckpointDetails>.toProgress(
        scannedCheckpointIds: Set<Long>,
    ): List<ScheduleCheckpointProgress> {
        return map { checkpoint ->
            ScheduleCheckpointProgress(
                checkpointId = checkpoint.checkpointId,
                name = checkpoint.name,
                locationLabel = checkpoint.locationLabel,
                placementType = checkpoint.placementType,
                floorNumber = checkpoint.floorNumber,
                description = checkpoint.description,
                requiredOrder = checkpoint.requiredOrder,
                gpsLatitude = checkpoint.gpsLatitude,
                gpsLongitude = checkpoint.gpsLongitude,
                gpsAccuracyMeters = checkpoint.gpsAccuracyMeters,
                mandatory = checkpoint.mandatory,
                broken = checkpoint.broken,
                isScanned = scannedCheckpointIds.contains(checkpoint.checkpointId),
            )
        }
    }

    /**
     * associateBy keeps the last scan of each checkpoint, and an unscanned checkpoint counts as in
     * order.
     */
    private fun List<ScheduleCheckpointDetails>.toReportStatus(
        scans: List<NfcScanEntity>,
    ): List<ReportCheckpointStatus> {
        val scansByCheckpointId = scans.associateBy { it.checkpointId }

        return map { checkpoint ->
            val scan = scansByCheckpointId[checkpoint.checkpointId]
            ReportCheckpointStatus(
                checkpointId = checkpoint.checkpointId,
                name = checkpoint.name,
                locationLabel = checkpoint.locationLabel,
                description = checkpoint.description,
                requiredOrder = checkpoint.requiredOrder,
                mandatory = checkpoint.mandatory,
                scannedAtEpochMillis = scan?.scannedAtEpochMillis,
                matchedExpectedOrder = scan?.matchedExpectedOrder ?: true,
            )
        }
    }

    /**
     * createDefaultSchedule: creates a whole-day, every-day route for the primary guard, inherits the
     * required scan order from app settings, and returns the stored row.
     */
    internal suspend fun createDefaultSchedule(now: Long): PatrolScheduleEntity {
        val defaultGuardId = observePrimaryGuardSnapshot(guardDao)?.guardId
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Minutes 0..1439 cover the whole day; mask 127 is the sum of 31 (weekdays), 32 (Saturday)
        // and 64 (Sunday/holiday) used by the schedule import, so every day is included.
        val createdId = patrolScheduleDao.insertSchedule(
            PatrolScheduleEntity(
                name = "Patrol Route",
                guardId = defaultGuardId,
                startMinuteOfDay = 0,
                endMinuteOfDay = 1439,
                daysOfWeekMask = 127,
                minimumCheckpointCount = 0,
                checkpointOrderRequired = settings.nfcRequiredScanOrder,
                updatedAtEpochMillis = now,
                createdAtEpochMillis = now
            )
        )
        // The row is read back so the caller gets the stored defaults; a missing row throws.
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
        // Uses the device's default time zone unless another is passed.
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
    internal suspend fun createWrongLocationAlert(session: PatrolSessionEntity, message: String) {
        // Stores a wrong-location alert for the given session, stamped with the current time.
        patrolAlertDao.insertAlert(
            PatrolAlertEntity(
                patrolSessionId = session.patrolSessionId,
                alertType = PatrolAlertType.WRONG_LOCATION_SCAN,
                message = message,
                createdAtEpochMillis = System.currentTimeMillis()
            )
        )
    }

    /**
     * The mutexes live in the companion, so every repository instance in the process shares them.
     */
    companion object {
        /**
         * Passed to the outbox acknowledge call as its second argument.
         */
        private const val PENDING_WITHOUT_QUEUE = 0L
        /**
         * Serializes patrol activity uploads.
         */
        private val uploadMutex = Mutex()
        /**
         * Serializes NFC checkpoint uploads.
         */
        private val nfcUploadMutex = Mutex()
    }
}

/**
 * Same text as the "Enterprise" literals used throughout the repository.
 */
private const val ENTERPRISE_MODE = "Enterprise"

/**
 * 1440 minutes in a day; schedule minutes run from 0 to 1439.
 */
private const val DayMinutes = 24 * 60
