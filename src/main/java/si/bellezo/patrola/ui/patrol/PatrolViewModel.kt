/*
 * Backs the patrol screen, the sign-in screen and the admin settings screens from one
 * PatrolRepository. Repository dashboard flows are combined with local MutableStateFlows (events,
 * gpsStatus, loginState, adminFormState, enterprisePairingSource) to produce the exposed uiState,
 * users, loginUiState and adminUiState. User actions either edit those local flows directly or
 * launch repository suspend calls in viewModelScope and then write a result message back. An
 * enterprise mobile-config refresh, serialized by a mutex, runs at startup and must succeed before
 * patrol start and user sign-in. Collectors started in init keep the schedule, sync URL and
 * pairing state in step with each stored dashboard emission.
 */
package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import si.bellezo.patrola.data.repository.PatrolRepository
import si.bellezo.patrola.data.repository.cleanAppTheme
import si.bellezo.patrola.data.repository.cleanUserLoginMethod
import si.bellezo.patrola.data.repository.appendIssueReports
import si.bellezo.patrola.data.repository.toDateTimeLabel
import si.bellezo.patrola.data.repository.toDistanceLabel
import si.bellezo.patrola.data.local.UserLoginMethod
import si.bellezo.patrola.data.repository.AdminDashboard
import si.bellezo.patrola.data.repository.PhoneIdentity
import kotlinx.coroutines.flow.first
import si.bellezo.patrola.data.repository.LoginResult
import kotlinx.coroutines.sync.withLock
import si.bellezo.patrola.data.local.DeviceUserMode
import java.io.IOException
import java.util.concurrent.CancellationException
import si.bellezo.patrola.data.repository.EnterpriseDeviceNotEnrolledException
import java.util.Locale
import kotlinx.coroutines.flow.asStateFlow
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.data.repository.NewFloorMap
import si.bellezo.patrola.data.repository.validCheckpointCoordinates
import si.bellezo.patrola.data.repository.PatrolScheduleKind
import si.bellezo.patrola.data.repository.defaultLanguageCodeForCountry
import si.bellezo.patrola.data.repository.translatedAppLanguages
import kotlin.ranges.coerceAtLeast
import si.bellezo.patrola.data.repository.AdvancedSettings
import si.bellezo.patrola.data.local.AppUserRole
import si.bellezo.patrola.data.repository.NewUser
import si.bellezo.patrola.data.repository.UserUpdate
import si.bellezo.patrola.data.repository.CheckpointUpdate
import si.bellezo.patrola.data.repository.NewCheckpoint
import si.bellezo.patrola.data.repository.NewPatrolTimeWindow
import si.bellezo.patrola.data.local.PatrolSessionEntity
import si.bellezo.patrola.data.local.PatrolSessionStatus
import si.bellezo.patrola.data.repository.NfcScanResult
import si.bellezo.patrola.data.repository.PatrolDashboard
import si.bellezo.patrola.data.repository.ScheduleCheckpointProgress
import si.bellezo.patrola.data.repository.needsWarningFeedback
import si.bellezo.patrola.reminder.normalizedReminderMinutes
import androidx.lifecycle.ViewModelProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import si.bellezo.patrola.data.local.IssueReportEntity
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.data.local.ReportScheduleCheckpointDetails
import si.bellezo.patrola.data.repository.randomPatrolStartMinute

/**
 * Every flow here starts from the given repository. The internal members (repository, loginState,
 * adminFormState, checkpointScans, withPersistedSettings, saveSharedUserLoginNfcTag) are reachable
 * by helpers in the same module, such as the two collectors that receive this instance in init.
 */
class PatrolViewModel(
    internal val repository: PatrolRepository
) : ViewModel() {
    /**
     * Holds one transient status message, or null for none. uiState shows it as statusMessage in
     * place of the default text, and startPatrol, stopPatrol and clearMessage reset it to null.
     */
    private val events = MutableStateFlow<String?>(null)
    /**
     * Starts with a fixed explanatory text and is passed through unchanged into uiState as
     * gpsStatusMessage.
     */
    private val gpsStatus = MutableStateFlow("GPS is captured only when an NFC checkpoint is scanned.")
    /**
     * The single writable login state. loginUiState exposes the same instance read-only, and
     * UserLoginPreparation is built around it, so both write to one flow.
     */
    internal val loginState = MutableStateFlow(LoginUiState())

    /**
     * Bumped by cancelLoginMethodScan. prepareLoginMethodScan captures the value before its
     * password check and drops the result if the counter moved in the meantime, so a cancel that
     * lands during the check wins.
     */
    private var loginChangeGeneration = 0
    /**
     * loginChangeLoading stops refreshLoginMethodChange from overlapping itself.
     * loginChangeSending is true while a tag verification is in flight and blocks refreshing,
     * preparing and a second capture until it finishes.
     */
    private var loginChangeLoading = false
    private var loginChangeSending = false
    /**
     * The request id that the prepared scan belongs to. Together with loginChangeUserId and
     * loginChangePassword it is kept from a successful prepareLoginMethodScan until
     * captureLoginMethodNfc or cancelLoginMethodScan clears it.
     */
    private var loginChangeRequestId = ""

    /**
     * Recomputes the whole PatrolUiState whenever the dashboard, the event message or the GPS text
     * changes. WhileSubscribed(5_000) keeps the upstream collected for five seconds after the last
     * subscriber leaves. PatrolUiState() is shown until all three sources have emitted once.
     */
    val uiState = combine(
        repository.observeDashboard(),
        events,
        gpsStatus
    ) { dashboard, event, gps ->
        dashboard.toUiState(eventMessage = event, gpsStatusMessage = gps)
    }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = PatrolUiState()
        )

    /**
     * The admin dashboard is reduced to a user list by mapAdminDashboardToUsers. The list starts
     * empty and is only collected while observed, with the same five-second grace period as
     * uiState.
     */
    val users: StateFlow<List<UserUiModel>> = repository.observeAdminDashboard()
        .mapAdminDashboardToUsers()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList()
        )

    /**
     * A read-only view of loginState. Writes still go through loginState itself.
     */
    val loginUiState: StateFlow<LoginUiState> = loginState

    /**
     * Tracks how this phone is paired. startupInitialized stays false until the first init
     * coroutine has run its startup sync, and the pairing collector in init only refreshes the URL
     * until then. The sequence and id counters only ever grow, so each change can be told apart
     * from the last.
     */
    private val enterprisePairingSource = MutableStateFlow(EnterprisePairingSourceState())

    val enterprisePairingSourceState: StateFlow<EnterprisePairingSourceState> = enterprisePairingSource

    /**
     * The editable admin form. adminUiState overlays dashboard data onto it, so values written
     * here that adminUiState overwrites (lists, report fields, sync flags) never show through.
     */
    internal val adminFormState = MutableStateFlow(AdminUiState())

    /**
     * Tracks the pending checkpoint tag scan. The code here starts it when a scan is requested and
     * cancels it on wizard step changes, edits and cancel. captureAdminNfcTag reads its
     * currentRequest at the moment a tag arrives.
     */
    internal val checkpointScans = CheckpointScanGate()

    /**
     * The form state is overlaid by the dashboard: its lists and report are rewritten from it on
     * every emission, while form fields such as the chosen report index carry through.
     * Eagerly keeps this flow collecting from creation, so the enterpriseSiteSynced reads in the
     * action methods work without any UI subscriber.
     */
    val adminUiState: StateFlow<AdminUiState> = repository.observeAdminDashboard()
        .combine(adminFormState) { dashboard, form ->
            val advancedForm = if (form.advancedSettingsLoaded) form else form.withPersistedSettings(dashboard)
            // Clamps the form's raw index to the available reports. For example, with 3 sessions a
            // form index of 7 becomes 2 and -1 becomes 0. The form keeps its raw value, and
            // showPreviousReport and showNextReport step that raw value.
            val selectedIndex = if (dashboard.reportSessions.isEmpty()) {
                0
            } else {
                form.reportSessionIndex.coerceIn(0, dashboard.reportSessions.lastIndex)
            }
            // selectedSession is null only when there are no report sessions; toReportText then
            // returns its "no report" text and selectedReportSessionId is null.
            val selectedSession = dashboard.reportSessions.getOrNull(selectedIndex)
            // advancedForm is the form itself once adminFormState has advancedSettingsLoaded,
            // otherwise the form refilled from stored settings on every emission. The dashboard
            // always replaces the lists, holiday data, sync flags, report fields and
            // nfcScanBeepEnabled below. enterpriseSiteSynced needs all five conditions at once:
            // "Enterprise" mode, a non-blank token, a site name that is neither blank nor "Not
            // paired" in any case, and a recorded sync time. addCheckpoint and
            // requestCheckpointNfcScan read this flag.
            advancedForm.copy(
                users = dashboard.users.map { it.toUserUiModel() },
                checkpoints = dashboard.checkpoints.map { checkpoint ->
                    checkpoint.toAdminCheckpointUiModel(dashboard.users)
                },
                schedules = dashboard.schedules.map { it.toAdminScheduleUiModel() },
                floorMaps = dashboard.floorMaps.map { map -> map.toFloorMapUiModel() },
                floorMapPoints = dashboard.floorMapPoints.map { point -> point.toFloorMapPointUiModel() },
                nfcScanBeepEnabled = dashboard.settings.nfcScanBeepEnabled,
                holidayCountries = dashboard.holidayCountries.map {
                    // Holiday rows are copied field for field. holidaySyncLabel falls back to
                    // "Never updated" when no update time has been stored.
                    HolidayCountryUiModel(
                        countryCode = it.countryCode,
                        name = it.name
                    )
                },
                holidayDates = dashboard.holidayDates.map {
                    HolidayDateUiModel(
                        date = it.date,
                        name = it.localName
                    )
                },
                holidaySyncLabel = dashboard.settings.holidaysUpdatedAtEpochMillis
                    ?.toDateTimeLabel()
                    ?: "Never updated",
                enterpriseSyncPending = dashboard.settings.enterpriseSyncPending,
                enterpriseSyncReason = dashboard.settings.enterpriseSyncReason ?: "",
                enterpriseSiteSynced = dashboard.settings.appMode == "Enterprise" &&
                    !dashboard.settings.enterpriseSyncToken.isNullOrBlank() &&
                    !dashboard.settings.siteName.isNullOrBlank() &&
                    !dashboard.settings.siteName.equals("Not paired", ignoreCase = true) &&
                    dashboard.settings.enterpriseSyncedAtEpochMillis != null,
                deviceUserMode = dashboard.settings.deviceUserMode.cleanDeviceUserMode(),
                personalDeviceUserId = dashboard.settings.personalDeviceUserId,
                loginLogs = dashboard.loginLogs.map { it.toLoginLogUiModel() },
                latestReportText = dashboard.toReportText(selectedSession),
                reportSessionIndex = selectedIndex,
                reportSessionCount = dashboard.reportSessions.size,
                selectedReportSessionId = selectedSession?.patrolSessionId,
                canShowPreviousReport = selectedIndex < dashboard.reportSessions.lastIndex,
                canShowNextReport = selectedIndex > 0
            )
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = AdminUiState()
        )

    private val userLoginPreparation = UserLoginPreparation(loginState)

    private val mobileConfigRefreshMutex = Mutex()

    /**
     * Order matters. Startup state is ensured first, then a non-blocking config sync runs, then
     * the stored sync status is read and startupInitialized is set. The pairing collector below
     * only touches tokenSaved and the pairing source after that flag is set.
     */
    init {
        viewModelScope.launch {
            repository.ensureStartupState()

            // Refresh the enterprise mobile config on startup without blocking on failure.
            syncEnterpriseMobileConfigAutomatically(blockOnFailure = false)

            // This reads the status after the sync, so a revoked device (which the sync turns back
            // into enterprise mode with its enrollment cleared) is reflected here.
            val syncStatus = repository.currentEnterpriseSyncStatus()
            enterprisePairingSource.value = enterprisePairingSource.value.copy(
                startupInitialized = true,
                appMode = syncStatus.appMode,
                syncTokenSaved = syncStatus.tokenSaved,
                tokenLoading = false
            )
        }

        // Seeds the schedule checkpoint selection from the dashboard while no schedule is being
        // edited.
        viewModelScope.launch {
            repository.observeAdminDashboard().collect { dashboard ->
                val activeCheckpoints = dashboard.checkpoints
                adminFormState.update { state ->
                    val selectedId = state.editingScheduleId
                    // A positive editingScheduleId means an existing schedule is open, and its
                    // checkpoint list is left alone.
                    if (selectedId > 0L) return@update state

                    // Parses the comma list, dropping blanks, non-numbers and ids not among the
                    // dashboard checkpoints. For example "3, x,7" with checkpoints 3 and 5 gives
                    // [3].
                    val currentIds = state.scheduleCheckpointIds
                        .split(',')
                        .mapNotNull { it.trim().takeIf(String::isNotEmpty)?.toLongOrNull() }
                        .filter { id -> activeCheckpoints.any { it.checkpointId == id } }

                    // Tracing the branches: when the parsed list is non-empty, nextIds equals
                    // currentIds and nothing changes. When the raw text is empty and a checkpoint
                    // exists, the first checkpoint's id is chosen. When the raw text is empty and
                    // no checkpoints exist, both lists are empty. When the raw text is non-empty
                    // but nothing in it survives parsing while checkpoints exist, the state is
                    // returned unchanged. Only the second case writes a new value.
                    val nextIds = when {
                        activeCheckpoints.isEmpty() && currentIds.isEmpty() -> emptyList()
                        currentIds.isNotEmpty() -> currentIds
                        state.scheduleCheckpointIds.isEmpty() -> {
                            listOfNotNull(activeCheckpoints.firstOrNull()?.checkpointId)
                        }
                        else -> return@update state
                    }

                    // A write also clears the long-stay hints and the schedule message, because
                    // those belonged to the previous selection.
                    if (nextIds == currentIds) {
                        state
                    } else {
                        state.copy(
                            scheduleCheckpointIds = nextIds.joinToString(","),
                            scheduleLongStayHintsByCheckpointId = emptyMap(),
                            scheduleMessage = null
                        )
                    }
                }
            }
        }
        // Keeps the form's sync URL, the token-saved flag and the pairing source in step with
        // stored settings.
        viewModelScope.launch {
            repository.observeAdminDashboard().collect { dashboard ->
                val status = Triple(
                    dashboard.settings.appMode,
                    dashboard.settings.enterpriseSyncApiBaseUrl,
                    dashboard.settings.enterpriseSyncToken
                )

                // Before startup finishes, only the URL is filled in, and never over a value the
                // admin has already edited. The token flag and pairing source wait so they are not
                // set from half-initialized settings.
                if (!enterprisePairingSource.value.startupInitialized) {
                    adminFormState.update { state ->
                        if (state.enterpriseSyncApiBaseUrlEdited) return@update state

                        // URL fallback order: the stored non-blank URL, then the form's non-blank
                        // URL, then the built-in default endpoint.
                        val dbUrl = dashboard.settings.enterpriseSyncApiBaseUrl
                            ?.takeIf { it.isNotBlank() }
                            ?: state.enterpriseSyncApiBaseUrl.takeIf { it.isNotBlank() }
                            ?: "https://app.example/sync-api"

                        state.copy(enterpriseSyncApiBaseUrl = dbUrl)
                    }
                    return@collect
                }

                // After startup the stored URL replaces the form URL even if it was edited, and
                // enterpriseSyncTokenSaved follows whether a non-blank token is stored.
                adminFormState.update { state ->
                    val dbUrl = dashboard.settings.enterpriseSyncApiBaseUrl
                        ?.takeIf { it.isNotBlank() }
                        ?: state.enterpriseSyncApiBaseUrl.takeIf { it.isNotBlank() }
                        ?: "https://app.example/sync-api"

                    state.copy(
                        enterpriseSyncApiBaseUrl = dbUrl,
                        enterpriseSyncTokenSaved = !dashboard.settings.enterpriseSyncToken.isNullOrBlank()
                    )
                }

                // The pairing source is replaced only when the app mode or the token-saved flag
                // differs from what it already holds; a missing token counts as not saved.
                if (enterprisePairingSource.value.appMode == status.first &&
                    enterprisePairingSource.value.syncTokenSaved == (status.third?.isNotBlank() == true)
                ) {
                    // Returning here avoids bumping publicCheckSequence on dashboard emissions
                    // that did not change the mode or the token presence.
                    return@collect
                }

                // Each replacement raises publicCheckSequence by one, while tokenSequence and a
                // pending re-enrollment request are carried over unchanged.
                val sequence = enterprisePairingSource.value.publicCheckSequence + 1L
                // Fields not passed here, such as pairingInProgress and pairingCompletionId, take
                // the defaults of EnterprisePairingSourceState instead of their current values.
                enterprisePairingSource.value = EnterprisePairingSourceState(
                    startupInitialized = true,
                    appMode = status.first,
                    syncTokenSaved = status.third?.isNotBlank() == true,
                    tokenLoading = false,
                    publicCheckSequence = sequence,
                    tokenSequence = enterprisePairingSource.value.tokenSequence,
                    reenrollmentRequestId = enterprisePairingSource.value.reenrollmentRequestId
                )
            }
        }
        // Each of the two collectors below runs its own collection of the admin dashboard and is
        // handed this view model to update login and form state on every emission.
        viewModelScope.launch { repository.observeAdminDashboard().collect(PatrolLoginStateCollector(this@PatrolViewModel)) }
        viewModelScope.launch { repository.observeAdminDashboard().collect(PatrolFormStateCollector(this@PatrolViewModel)) }
    }

    /**
     * The pending login-method change request as received from the repository, or null. Its "id"
     * and "status" are read with optString, which yields an empty string when a key is absent.
     */
    val loginMethodChange = MutableStateFlow<JSONObject?>(null)

    /**
     * True between a successful prepareLoginMethodScan and the next capture or cancel.
     * captureLoginMethodNfc ignores tags unless it is set.
     */
    val loginMethodScanWaiting = MutableStateFlow(false)

    /**
     * User-facing text for the login-method change flow. cancelLoginMethodScan resets it to null.
     */
    val loginMethodChangeMessage = MutableStateFlow<String?>(null)

    /**
     * The user id and admin password typed in prepareLoginMethodScan, held only until
     * captureLoginMethodNfc sends them or cancelLoginMethodScan clears them.
     */
    private var loginChangeUserId = ""

    private var loginChangePassword = ""

    /**
     * Copies every stored setting into the form's text and flag fields. Numbers become text (an
     * nfcLimit of 5 becomes "5") so persistAdvancedSettings can parse them back. GPS offsets in
     * meters become profile names through toGpsAccuracyProfile, with the indoor flag selecting the
     * scale. The advancedSettingsLoaded it sets is on the returned copy only, so adminUiState
     * keeps reapplying this until adminFormState itself carries that flag.
     */
    internal fun AdminUiState.withPersistedSettings(dashboard: AdminDashboard): AdminUiState {
        val settings = dashboard.settings
        // Stored login methods pass through cleanUserLoginMethod before reaching the form, so the
        // form only ever holds a UserLoginMethod value.
        val userLoginMethod: UserLoginMethod = cleanUserLoginMethod(settings.userLoginMethod)
        return copy(
            companyProfileName = settings.companyName.orEmpty(),
            companyEmail = settings.companyEmail.orEmpty(),
            companyContact = settings.companyContact.orEmpty(),
            siteName = settings.siteName.orEmpty(),
            siteAddress = settings.siteAddress.orEmpty(),
            siteCity = settings.siteCity.orEmpty(),
            sitePostalCode = settings.sitePostalCode.orEmpty(),
            sitePhone = settings.sitePhone.orEmpty(),
            userLoginMethod = userLoginMethod,
            sharedUserLoginNfcTagUid = settings.sharedUserLoginNfcTagUid.orEmpty(),
            nfcLimit = settings.nfcLimit.toString(),
            nfcRequiredScanOrder = settings.nfcRequiredScanOrder,
            nfcScanBeepEnabled = settings.nfcScanBeepEnabled,
            nfcGpsSecureScanMode = settings.nfcGpsSecureScanMode,
            nfcUserTagSharingEnabled = settings.nfcUserTagSharingEnabled,
            nfcOutdoorGpsProfile = settings.nfcOutdoorGpsOffsetMeters.toGpsAccuracyProfile(false),
            nfcIndoorGpsProfile = settings.nfcIndoorGpsOffsetMeters.toGpsAccuracyProfile(true),
            schedulerEnabled = settings.schedulerEnabled,
            autoFullscreenMap = settings.autoFullscreenMap,
            alarmEnabled = settings.alarmEnabled,
            alarmBeforeMinutes = settings.alarmBeforeMinutes.toString(),
            alarmBeepEnabled = settings.alarmBeepEnabled,
            usersLimit = settings.usersLimit.toString(),
            countryCode = settings.countryCode,
            appLanguageCode = settings.appLanguageCode,
            appMode = settings.appMode,
            appTheme = cleanAppTheme(settings.appTheme),
            // Stored URL first, then the one already in the state, then the default endpoint.
            enterpriseSyncApiBaseUrl = settings.enterpriseSyncApiBaseUrl.orEmpty().ifBlank {
                enterpriseSyncApiBaseUrl.ifBlank { "https://sync-host.example/sync-api" }
            },
            enterpriseSyncTokenSaved = !settings.enterpriseSyncToken.isNullOrBlank(),
            enterprisePhoneId = settings.enterprisePhoneId.orEmpty(),
            enterpriseCompanyId = settings.enterpriseCompanyId.orEmpty(),
            enterpriseLocationId = settings.enterpriseLocationId.orEmpty(),
            enterpriseNfcSyncAble = settings.enterpriseNfcSyncAble,
            reportEmail = settings.reportEmail.orEmpty(),
            periodicReportsEnabled = settings.periodicReportsEnabled,
            periodicReportFrequency = settings.periodicReportFrequency,
            periodicReportDay = settings.periodicReportDay.toString(),
            periodicReportRecipientEmail = settings.periodicReportRecipientEmail.orEmpty(),
            reportEmailDeliveryMethod = settings.reportEmailDeliveryMethod,
            gmailAccountEmail = settings.gmailAccountEmail.orEmpty(),
            smtpHost = settings.smtpHost.orEmpty(),
            smtpPort = settings.smtpPort.toString(),
            smtpUsername = settings.smtpUsername.orEmpty(),
            smtpPassword = settings.smtpPassword.orEmpty(),
            smtpFromEmail = settings.smtpFromEmail.orEmpty(),
            periodicReportsHtml = settings.periodicReportsHtml,
            issueReportOptions = settings.issueReportOptions,
            issueUrgencyOptions = settings.issueUrgencyOptions,
            issuePresetUrgencies = settings.issuePresetUrgencies,
            issueReportContexts = settings.issueReportContexts,
            issueUrgencyActions = settings.issueUrgencyActions,
            advancedSettingsLoaded = true
        )
    }

    /**
     * A blocking sync has to report success first. That includes the no-token case outside
     * enterprise mode, where refreshEnterpriseMobileConfig returns true without syncing. On
     * failure nothing starts, and the sync leaves its message in loginState.
     */
    fun startPatrol(phoneIdentity: PhoneIdentity) {
        viewModelScope.launch {
            if (!syncEnterpriseMobileConfigAutomatically(true)) return@launch
            val state = loginState.value
            // Only a signed-in USER passes a user id; an admin session starts the patrol with a
            // null user.
            val userId = state.selectedUserId.takeIf { state.signedInRole == LoginRole.USER }
            repository.startPatrol(userId, phoneIdentity)
            events.value = null
        }
    }

    /**
     * True while a login-method tag is awaited or one is being sent. captureLoginMethodNfc accepts
     * a tag only in the first case.
     */
    fun isLoginMethodScanCaptureActive(): Boolean {
        return loginMethodScanWaiting.value || loginChangeSending
    }
    /**
     * Reloads the pending login-method change. A failing load is ignored and leaves the previous
     * value in place, and the finally block releases the loading flag in every case.
     */
    fun refreshLoginMethodChange() {
        if (loginChangeLoading || loginChangeSending) return
        loginChangeLoading = true
        viewModelScope.launch {
            try {
                val pending = repository.pendingLoginMethodChange()
                // A request that was known before and is now gone triggers a config sync.
                val shouldResync = pending == null && loginMethodChange.value != null
                // Any change of request id, including a request appearing or disappearing, or an
                // expired status, cancels a prepared scan. For example, known id "a" and pending
                // null compare "a" with null and cancel, and shouldResync is then true.
                if (pending?.optString("id") != loginMethodChange.value?.optString("id") || pending?.optString("status") == "expired") cancelLoginMethodScan()
                loginMethodChange.value = pending
                // The resync is skipped during an active patrol.
                if (shouldResync && uiState.value.runState !is PatrolRunState.Active)
                    syncEnterpriseMobileConfigAutomatically(false)
            } catch (_: Exception) {
            } finally { loginChangeLoading = false }
        }
    }
    /**
     * Checks the admin password before arming the NFC capture. It is refused while a verification
     * is sending or a patrol is active, and the patrol check repeats after the suspend.
     */
    fun prepareLoginMethodScan(password: String, userId: String) {
        if (loginChangeSending || uiState.value.runState is PatrolRunState.Active) return
        val generation = loginChangeGeneration
        viewModelScope.launch {
            val authorized = repository.loginSettings(password)
            // If cancelLoginMethodScan ran during the password check, or a patrol started, the
            // result is dropped without a message.
            if (generation != loginChangeGeneration || uiState.value.runState is PatrolRunState.Active) return@launch
            if (!authorized) {
                loginMethodChangeMessage.value = "Admin password is incorrect."
                return@launch
            }
            // With no pending request a correct password arms nothing and shows no message.
            val request = loginMethodChange.value ?: return@launch
            loginChangePassword = password
            loginChangeUserId = userId
            loginChangeRequestId = request.optString("id")
            loginMethodScanWaiting.value = true
            loginMethodChangeMessage.value = "Scan the login NFC tag now. The current login method stays active."
        }
    }
    /**
     * Clears all captured credentials and bumps the generation, so an in-flight
     * prepareLoginMethodScan cannot re-arm the scan afterwards.
     */
    fun cancelLoginMethodScan() {
        loginChangeGeneration++
        loginChangePassword = ""
        loginChangeUserId = ""
        loginChangeRequestId = ""
        loginMethodScanWaiting.value = false
        loginMethodChangeMessage.value = null
    }

    /**
     * Only one tag per armed scan is taken. The credentials are copied before
     * cancelLoginMethodScan because that call blanks the fields, then loginChangeSending holds off
     * other flows until the repository answers.
     */
    fun captureLoginMethodNfc(tagUid: String) {
        if (!loginMethodScanWaiting.value || loginChangeSending) return
        val userId = loginChangeUserId
        val password = loginChangePassword
        val requestId = loginChangeRequestId
        cancelLoginMethodScan()
        loginChangeSending = true
        viewModelScope.launch {
            try {
                // On success the returned request replaces loginMethodChange, so its status is the
                // one the repository reported after verification.
                loginMethodChange.value = repository.verifyLoginMethodNfc(
                    requestId = requestId,
                    userId = userId,
                    tagUid = tagUid,
                    password = password
                )
                loginMethodChangeMessage.value = "NFC verified. Ask the web administrator to activate the change after all required tags are scanned."
            } catch (error: Exception) {
                loginMethodChangeMessage.value = "NFC could not be verified. Check the connection, admin password and tag assignment, then try again."
            } finally {
                loginChangeSending = false
            }
        }
    }

    /**
     * Switching role drops the chosen user, the typed password and a shared-NFC unlock, so nothing
     * carries over from the other role.
     */
    fun selectLoginRole(role: LoginRole) {
        loginState.value = loginState.value.copy(
            selectedRole = role,
            selectedUserId = null,
            loginPassword = "",
            sharedUserLoginNfcUnlocked = false,
            message = null
        )
    }


    /**
     * The sync inside runs non-blocking, so a failed refresh leaves the current event message in
     * place, while a successful one clears it.
     */
    fun prepareUserLogin() {
        userLoginPreparation.open(viewModelScope) {
            // A successful config sync clears any pending event message.
            if (syncEnterpriseMobileConfigAutomatically(blockOnFailure = false)) {
                events.value = null
            }
        }
    }

    /**
     * Selecting a user or typing a password clears the current login message so stale errors
     * disappear while the form is edited.
     */
    fun selectUser(userId: Long) {
        loginState.value = loginState.value.copy(
            selectedUserId = userId,
            message = null
        )
    }

    fun updateLoginPassword(password: String) {
        loginState.value = loginState.value.copy(
            loginPassword = password,
            message = null
        )
    }

    /**
     * User sign-in is ignored while a login sync is running. Admin sign-in is still allowed then.
     */
    fun signIn(phoneIdentity: PhoneIdentity) {
        if (loginState.value.selectedRole == LoginRole.USER && loginState.value.userLoginSyncInProgress) {
            return
        }
        viewModelScope.launch {
            val current = loginState.value
            // The admin path only checks the settings password and never syncs. A correct password
            // signs in under the fixed name "Settings".
            if (current.selectedRole == LoginRole.ADMIN) {
                val loggedIn = repository.loginSettings(current.loginPassword)
                loginState.value = if (loggedIn) {
                    current.copy(
                        isSignedIn = true,
                        signedInName = "Settings",
                        signedInFirstName = "Settings",
                        signedInRole = LoginRole.ADMIN,
                        message = null
                    )
                } else {
                    current.copy(message = "Password is incorrect.")
                }
                return@launch
            }

            // User sign-in requires this phone to hold an enterprise sync token.
            val tokenStatus = repository.currentEnterpriseSyncStatus()
            // A phone without a saved enterprise token cannot sign users in, whatever mode it is
            // in.
            if (!tokenStatus.tokenSaved) {
                loginState.value = loginState.value.copy(
                    message = "Connect this phone to your organization before signing in. Contact your administrator if this phone contains old standalone records."
                )
                return@launch
            }

            // A failed refresh returns quietly here; the refresh path leaves its own message in
            // loginState.
            if (!refreshForUserSignIn()) {
                return@launch
            }
            val latest = loginState.value
            // The method is read after the refresh, because the sync may have changed it. Personal
            // NFC never signs in by password, and shared NFC needs a prior accepted shared tag.
            when (latest.userLoginMethod) {
                UserLoginMethod.PERSONAL_NFC -> {
                    loginState.value = latest.copy(message = "Scan personal login NFC to sign in.")
                    return@launch
                }
                UserLoginMethod.SHARED_NFC_USER_SELECT -> {
                    if (!latest.sharedUserLoginNfcUnlocked) {
                        loginState.value = latest.copy(message = "Scan shared login NFC first.")
                        return@launch
                    }
                }
                UserLoginMethod.USER_PASSWORD -> Unit
            }

            // Takes one current dashboard snapshot to find the users this login state may pick
            // from.
            val dashboard = repository.observeAdminDashboard().first()
            val availableUsers = availableLoginUsers(dashboard.users.map { it.toUserUiModel() }, latest)
            // With no explicit selection, a single available account is chosen automatically.
            val effectiveUserId = latest.selectedUserId ?: availableUsers.singleOrNull()?.id
            // For example, no selection and exactly one available user signs in as that user,
            // while two or more users (or none) without a selection show the prompt.
            if (effectiveUserId == null) {
                loginState.value = latest.copy(message = "Select an account to continue.")
                return@launch
            }

            // A successful login records a login log entry with method "Password" and keeps its
            // id, which signOut later passes to closeUserLogin.
            when (val result = repository.loginUser(effectiveUserId, latest.loginPassword)) {
                is LoginResult.Success -> {
                    val loginLogId = repository.recordUserLogin(result.user, phoneIdentity, "Password")
                    loginState.value = latest.copy(
                        isSignedIn = true,
                        selectedUserId = effectiveUserId,
                        signedInName = result.user.displayName(),
                        signedInFirstName = result.user.firstName,
                        signedInRole = LoginRole.USER,
                        currentLoginLogId = loginLogId,
                        message = null
                    )
                }
                LoginResult.PasswordRequired -> {
                    loginState.value = latest.copy(message = "Password is required.")
                }
                LoginResult.InvalidCredentials -> {
                    loginState.value = latest.copy(message = "Password is incorrect.")
                }
            }
        }
    }

    /**
     * NFC sign-in follows the same token check and refresh as signIn, then acts on the method that
     * applies after the refresh.
     */
    fun signInWithNfcTag(tagUid: String, phoneIdentity: PhoneIdentity) {
        // Ignores tags while a login refresh is running.
        if (loginState.value.userLoginSyncInProgress) return
        viewModelScope.launch {
            if (!repository.currentEnterpriseSyncStatus().tokenSaved) {
                loginState.value = loginState.value.copy(
                    message = "Connect this phone to your organization before signing in.",
                )
                return@launch
            }
            if (!refreshForUserSignIn()) return@launch
            val method = loginState.value.userLoginMethod
            // Only PERSONAL_NFC produces a LoginResult. The other two methods set a message and
            // return, and a recognized shared tag only unlocks user selection without signing in.
            val result = when (method) {
                UserLoginMethod.USER_PASSWORD -> {
                    loginState.value = loginState.value.copy(message = "NFC login is disabled. Select user and sign in.")
                    return@launch
                }
                UserLoginMethod.SHARED_NFC_USER_SELECT -> {
                    if (repository.isSharedUserLoginNfcTag(tagUid)) {
                        loginState.value = loginState.value.copy(
                            selectedRole = LoginRole.USER,
                            sharedUserLoginNfcUnlocked = true,
                            message = "Shared NFC accepted. Select user.",
                        )
                    } else {
                        loginState.value = loginState.value.copy(message = "Shared login NFC is not recognized.")
                    }
                    return@launch
                }
                UserLoginMethod.PERSONAL_NFC -> repository.loginUserByNfcTag(tagUid)
            }
            when (result) {
                is LoginResult.Success -> {
                    val current = loginState.value
                    // On a personal device only the assigned user may sign in. For example,
                    // personalDeviceUserId 12 with a tag resolving to user 15 is refused before
                    // any login is recorded.
                    if (current.deviceUserMode == DeviceUserMode.PERSONAL && result.user.appUserId != current.personalDeviceUserId) {
                        loginState.value = current.copy(message = "This personal device is assigned to another user.")
                        return@launch
                    }
                    // userLoginSyncInProgress is cleared in the same update that marks the user
                    // signed in.
                    val loginLog = repository.recordUserLogin(result.user, phoneIdentity, method = "NFC")
                    loginState.value = loginState.value.copy(
                        isSignedIn = true,
                        selectedUserId = result.user.appUserId,
                        signedInName = result.user.displayName(),
                        signedInFirstName = result.user.firstName,
                        signedInRole = LoginRole.USER,
                        currentLoginLogId = loginLog,
                        userLoginSyncInProgress = false,
                        message = null,
                    )
                }
                // Both non-success results mean the tag did not resolve to a user, so they share
                // one message.
                LoginResult.PasswordRequired, LoginResult.InvalidCredentials -> {
                    loginState.value = loginState.value.copy(message = "NFC tag is not assigned to a user.")
                }
            }
        }
    }

    // When the config sync fails, sign-in is still allowed if the phone is enrolled and a session is active.
    private suspend fun refreshForUserSignIn(): Boolean =
        userLoginPreparation.refreshBeforeSignIn {
            // Sign-in proceeds if the sync succeeds. Otherwise it is refused when no token is
            // saved, and allowed only when a patrol session is already active.
            when {
                syncEnterpriseMobileConfigAutomatically(blockOnFailure = true) -> true
                !repository.currentEnterpriseSyncStatus().tokenSaved -> false
                else -> repository.observeDashboard().first().activeSession != null
            }
        }

    /**
     * Every config refresh goes through this lock, so startup, patrol start, login preparation and
     * sign-in never run two refreshes at once. Kotlin's Mutex is not reentrant, so code holding
     * the lock must not call this again.
     */
    private suspend fun syncEnterpriseMobileConfigAutomatically(blockOnFailure: Boolean): Boolean =
        mobileConfigRefreshMutex.withLock {
            refreshEnterpriseMobileConfig(blockOnFailure)
        }

    /**
     * Returns true when the caller may carry on: a successful sync, usable cached config while
     * offline, or no token outside enterprise mode. Returns false otherwise, after setting the
     * state and message.
     */
    private suspend fun refreshEnterpriseMobileConfig(
        blockOnFailure: Boolean
    ): Boolean {
        val preflight = repository.currentEnterpriseSyncStatus()
        // Without a token nothing is synced. For example, mode "Enterprise" with no token returns
        // false, and any other mode returns true.
        if (!preflight.tokenSaved) return preflight.appMode != "Enterprise"
        // SYNCING is set before the network call and replaced by READY, OFFLINE or ERROR on every
        // path that returns.
        loginState.value = loginState.value.copy(enterpriseSyncState = EnterpriseSyncState.SYNCING)
        val result = runCatching { repository.syncEnterpriseMobileConfigIfConfigured() }
        // runCatching also catches coroutine cancellation. Rethrowing it lets a cancelled
        // viewModelScope stop here instead of recording a sync error.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // The returns inside these lambdas leave refreshEnterpriseMobileConfig itself, which works
        // because fold is inline.
        result.fold(
            onSuccess = {
                loginState.value = loginState.value.copy(enterpriseSyncState = EnterpriseSyncState.READY)
                return true
            },
            onFailure = { throwable ->
                when (throwable) {
                    is EnterpriseDeviceNotEnrolledException -> {
                        // Device access revoked: clear the local enrollment but keep local history.
                        repository.clearEnterpriseEnrollment()
                        // Replacing the whole LoginUiState signs the user out and drops the
                        // selection. The same message also goes to events, and
                        // reenrollmentRequestId grows by one for each revocation seen.
                        val message = "Device access was revoked. Local history is retained. Contact your administrator."
                        loginState.value = LoginUiState(enterpriseSyncState = EnterpriseSyncState.ERROR, message = message)
                        events.value = message
                        enterprisePairingSource.value = enterprisePairingSource.value.copy(
                            appMode = "Enterprise",
                            reenrollmentRequestId = enterprisePairingSource.value.reenrollmentRequestId + 1L
                        )
                        return false
                    }
                    is IOException -> {
                        // A connection failure counts as success only when the repository says
                        // cached config may be used. Otherwise it falls through to the generic
                        // error below.
                        if (repository.canUseCachedEnterpriseConfig()) {
                            loginState.value = loginState.value.copy(enterpriseSyncState = EnterpriseSyncState.OFFLINE)
                            return true
                        }
                    }
                }
                val message = throwable.message ?: "Could not update latest web settings. Check connection and Sync API."
                loginState.value = loginState.value.copy(enterpriseSyncState = EnterpriseSyncState.ERROR, message = message)
                if (blockOnFailure) loginState.value = loginState.value.copy(message = message)
                return false
            }
        )
    }

    /**
     * In enterprise mode the method is managed remotely, so only a message is set. Locally the
     * form's shared tag is kept alongside the new method, and a pending shared-tag scan prompt is
     * dropped.
     */
    fun updateUserLoginMethod(method: UserLoginMethod) {
        val currentForm = adminFormState.value
        if (currentForm.appMode == "Enterprise") {
            adminFormState.value = currentForm.copy(message = "User login method is managed in the web interface in GuardPatrola.")
            return
        }
        viewModelScope.launch {
            repository.updateUserLoginSettings(method, currentForm.sharedUserLoginNfcTagUid)
            adminFormState.value = adminFormState.value.copy(
                userLoginMethod = method,
                waitingForSharedUserLoginNfcScan = false
            )
        }
    }

    /**
     * Enterprise mode blocks this locally as well. Otherwise the repository is updated first and
     * the form mirrors the stored choice.
     */
    fun updateDeviceUserMode(mode: DeviceUserMode, personalUserId: Long?) {
        val currentForm = adminFormState.value
        if (currentForm.appMode == "Enterprise") {
            adminFormState.value = currentForm.copy(message = "Device user mode is managed in the web interface in GuardPatrola.")
            return
        }
        viewModelScope.launch {
            repository.updateDeviceUserSettings(mode, personalUserId)
            // personalDeviceUserId stays null if PERSONAL is asked for without an id, which
            // matches the SHARED fallback.
            adminFormState.value = adminFormState.value.copy(
                // Personal mode needs a user; without one the device stays shared.
                deviceUserMode = if (mode == DeviceUserMode.PERSONAL && personalUserId != null) DeviceUserMode.PERSONAL else DeviceUserMode.SHARED,
                personalDeviceUserId = if (mode == DeviceUserMode.PERSONAL) personalUserId else null
            )
        }
    }

    /**
     * Arms the shared-tag scan. saveSharedUserLoginNfcTag clears the waiting flag whatever the
     * outcome.
     */
    fun requestSharedUserLoginNfcScan() {
        val currentForm = adminFormState.value
        if (currentForm.appMode == "Enterprise") {
            adminFormState.value = currentForm.copy(message = "Shared login NFC is managed in the web interface in GuardPatrola.")
            return
        }
        // message carries the scan prompt here.
        adminFormState.value = currentForm.copy(
            waitingForSharedUserLoginNfcScan = true,
            message = "Scan the shared login NFC tag now."
        )
    }

    /**
     * Normalizes the scanned tag before storing. For example "04:a1:b2" becomes "04A1B2". Storing
     * it also switches the login method to shared NFC with user selection.
     */
    internal suspend fun saveSharedUserLoginNfcTag(tagUid: String) {
        // Tag UIDs are stored as uppercase letters and digits only.
        val normalizedTagUid = tagUid.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)
        val saved = repository.updateUserLoginSettings(
            method = UserLoginMethod.SHARED_NFC_USER_SELECT,
            sharedNfcTagUid = normalizedTagUid
        )
        // A false result from the repository means the tag could not be stored; the message treats
        // it as a tag already in use, and the waiting flag is cleared either way.
        adminFormState.value = if (saved) {
            adminFormState.value.copy(
                userLoginMethod = UserLoginMethod.SHARED_NFC_USER_SELECT,
                sharedUserLoginNfcTagUid = normalizedTagUid,
                waitingForSharedUserLoginNfcScan = false,
                message = "Shared login NFC saved."
            )
        } else {
            adminFormState.value.copy(
                waitingForSharedUserLoginNfcScan = false,
                message = "Shared login NFC is already used. Scan a different NFC tag."
            )
        }
    }

    /**
     * The login state is captured before launching, so the close and reset below use the session
     * as it was when sign-out was requested. The patrol is stopped before the role-specific step.
     */
    fun signOut(phoneIdentity: PhoneIdentity) {
        val currentState = loginState.value
        viewModelScope.launch {
            repository.stopPatrol()
            when (currentState.signedInRole) {
                LoginRole.USER -> repository.closeUserLogin(currentState.currentLoginLogId, phoneIdentity)
                LoginRole.ADMIN -> {
                    val status = repository.currentEnterpriseSyncStatus()
                    // On admin sign-out, NFC pairing scans are uploaded only when a token is saved
                    // and the phone is NFC-sync able. An upload failure only sets an event message
                    // and does not stop the sign-out.
                    if (status.tokenSaved && status.nfcSyncAble) {
                        runCatching {
                            repository.uploadAllLocalNfcPairingScansForEnterprise()
                        }.onFailure {
                            events.value = "Pending NFC checkpoints could not sync during admin logout. They remain saved on this phone for retry."
                        }
                    }
                }
                else -> Unit
            }
            // The reset keeps the login method, current sync state and device mode. A personal
            // device preselects its assigned user for the next sign-in, and a shared device starts
            // with no selection.
            loginState.value = LoginUiState(
                userLoginMethod = currentState.userLoginMethod,
                enterpriseSyncState = loginState.value.enterpriseSyncState,
                deviceUserMode = currentState.deviceUserMode,
                personalDeviceUserId = currentState.personalDeviceUserId,
                selectedUserId = if (currentState.deviceUserMode == DeviceUserMode.PERSONAL) {
                    currentState.personalDeviceUserId
                } else {
                    null
                }
            )
        }
    }

    /**
     * Each default argument reads the current form, so callers pass only the fields that changed.
     * For example updateAdminUserForm(email = "x") keeps every other field and clears the message.
     */
    fun updateAdminUserForm(
        firstName: String = adminFormState.value.firstName,
        lastName: String = adminFormState.value.lastName,
        company: String = adminFormState.value.company,
        personType: String = adminFormState.value.personType,
        phone: String = adminFormState.value.phone,
        email: String = adminFormState.value.email,
        password: String = adminFormState.value.password,
        passwordConfirmation: String = adminFormState.value.passwordConfirmation
    ) {
        adminFormState.value = adminFormState.value.copy(
            firstName = firstName,
            lastName = lastName,
            company = company,
            personType = personType,
            phone = phone,
            email = email,
            password = password,
            passwordConfirmation = passwordConfirmation,
            message = null
        )
    }

    /**
     * Same pattern as the user form, for the settings password pair; saveSettingsPassword
     * validates it.
     */
    fun updateSettingsPasswordForm(
        password: String = adminFormState.value.settingsPassword,
        confirmation: String = adminFormState.value.settingsPasswordConfirmation
    ) {
        adminFormState.value = adminFormState.value.copy(
            settingsPassword = password,
            settingsPasswordConfirmation = confirmation,
            message = null
        )
    }

    /**
     * Loads the chosen user from adminUiState into the form. An unknown id does nothing, and
     * enterprise mode refuses with a message.
     */
    fun editUser(userId: Long) {
        if (blockEnterprisePhoneSetup("Users")) return
        val user = adminUiState.value.users.firstOrNull { it.id == userId } ?: return
        // Password fields are emptied rather than loaded.
        adminFormState.value = adminFormState.value.copy(
            editingUserId = user.id,
            firstName = user.firstName,
            lastName = user.lastName,
            company = user.company,
            personType = user.personType,
            hasUserNfcScan = user.hasUserNfcScan,
            phone = user.phone,
            email = user.email,
            password = "",
            passwordConfirmation = "",
            waitingForUserNfcScan = false,
            message = "Editing ${user.name}."
        )
    }

    /**
     * Returns the user form to its empty defaults, with personType back to "Normal user" and no
     * pending tag scan.
     */
    fun cancelUserEdit() {
        adminFormState.value = adminFormState.value.copy(
            editingUserId = null,
            waitingForUserNfcScan = false,
            firstName = "",
            lastName = "",
            company = "",
            personType = "Normal user",
            hasUserNfcScan = false,
            phone = "",
            email = "",
            password = "",
            passwordConfirmation = "",
            message = null
        )
    }

    /**
     * A user tag scan needs an open user; otherwise only a prompt is shown.
     */
    fun requestUserNfcScan() {
        if (blockEnterprisePhoneSetup("Users")) return
        val form = adminFormState.value
        if (form.editingUserId == null) {
            adminFormState.value = form.copy(message = "Open a user first, then scan NFC.")
            return
        }
        adminFormState.value = form.copy(
            waitingForUserNfcScan = true,
            message = "Scan the login NFC tag now."
        )
    }

    /**
     * Same default-argument pattern for the checkpoint fields. Placement chosen here does not set
     * placementTypeSelected; only selectCheckpointPlacement does.
     */
    fun updateCheckpointForm(
        tagUid: String = adminFormState.value.tagUid,
        name: String = adminFormState.value.checkpointName,
        location: String = adminFormState.value.checkpointLocation,
        placementType: NfcPlacementType = adminFormState.value.placementType,
        floorNumber: String = adminFormState.value.floorNumber,
        description: String = adminFormState.value.checkpointDescription
    ) {
        adminFormState.value = adminFormState.value.copy(
            tagUid = tagUid,
            checkpointName = name,
            checkpointLocation = location,
            placementType = placementType,
            floorNumber = floorNumber,
            checkpointDescription = description,
            message = null
        )
    }

    /**
     * Marks that placement was chosen explicitly, which addCheckpoint requires before saving.
     */
    fun selectCheckpointPlacement(placementType: NfcPlacementType) {
        val state = adminFormState.value
        adminFormState.value = state.copy(
            placementType = placementType,
            placementTypeSelected = true,
            message = null,
        )
    }

    /**
     * Steps are refused while saving, once the wizard reached SAVED, or when SAVED is requested;
     * only addCheckpoint reaches SAVED. Leaving DETAILS requires checkpointDetailsError to return
     * null.
     */
    fun setCheckpointWizardStep(step: CheckpointWizardStep) {
        val state = adminFormState.value
        if (state.checkpointSaving || state.checkpointWizardStep == CheckpointWizardStep.SAVED || step == CheckpointWizardStep.SAVED) {
            return
        }
        if (step != CheckpointWizardStep.DETAILS) {
            val error = checkpointDetailsError(adminUiState.value)
            if (error != null) {
                adminFormState.value = state.copy(
                    message = error,
                )
                return
            }
        }
        // The review step needs a scanned tag and no scan still in progress.
        if (step == CheckpointWizardStep.REVIEW && (state.tagUid.isBlank() || state.waitingForCheckpointNfcScan)) {
            return
        }
        // A pending NFC scan is dropped on every accepted step change,
        // so it does not outlive the step that started it.
        checkpointScans.cancel()
        adminFormState.value = state.copy(
            checkpointWizardStep = step,
            message = null,
        )
    }

    /**
     * A new GPS fix replaces the stored one and drops any manual position correction.
     */
    fun updateCheckpointGps(sample: GpsLocationSample) {
        adminFormState.value = adminFormState.value.copy(
            checkpointGpsLatitude = sample.latitude,
            checkpointGpsLongitude = sample.longitude,
            checkpointCorrectedPosition = null,
            checkpointGpsAccuracyMeters = sample.accuracyMeters,
            message = null,
        )
    }

    /**
     * A correction is accepted only on the REVIEW step, when not saving, after a GPS fix exists,
     * and when validCheckpointCoordinates accepts the point. Otherwise it is silently ignored.
     */
    fun correctCheckpointDraftPosition(latitude: Double, longitude: Double) {
        val state = adminFormState.value
        if (state.checkpointSaving || state.checkpointWizardStep != CheckpointWizardStep.REVIEW || state.checkpointGpsLatitude == null || state.checkpointGpsLongitude == null || !validCheckpointCoordinates(latitude, longitude)) return
        adminFormState.value = state.copy(
            checkpointCorrectedPosition = latitude to longitude,
        )
    }

    /**
     * Same default-argument pattern for the map name and floor fields.
     */
    fun updateFloorMapForm(name: String = adminFormState.value.floorMapName, floorNumber: String = adminFormState.value.floorMapFloorNumber) {
        adminFormState.value = adminFormState.value.copy(floorMapName = name, floorMapFloorNumber = floorNumber, message = null)
    }

    /**
     * Returns true and sets a message naming the feature in enterprise mode. For example "Users"
     * gives "Users is managed in the web interface…", and the caller then returns.
     */
    private fun blockEnterprisePhoneSetup(feature: String): Boolean {
        if (adminFormState.value.appMode != "Enterprise") return false
        adminFormState.value = adminFormState.value.copy(
            message = "$feature is managed in the web interface in GuardPatrola.",
        )
        return true
    }

    // Map setup on the phone is always blocked; the message tells the user why.
    private fun blockPhoneMapSetup(): Boolean {
        val state = adminFormState.value
        adminFormState.value = state.copy(
            message = "GuardPatrola uses MapLibre. Imported overlay layers are not available yet.",
        )
        return true
    }

    /**
     * Picking another map, or none, clears the selected map checkpoint so a point is never set
     * against the wrong map.
     */
    fun selectFloorMap(floorMapId: Long?) {
        adminFormState.value = adminFormState.value.copy(
            selectedFloorMapId = floorMapId,
            selectedFloorMapCheckpointId = null,
            message = null,
        )
    }

    fun selectFloorMapCheckpoint(checkpointId: Long?) {
        adminFormState.value = adminFormState.value.copy(
            selectedFloorMapCheckpointId = checkpointId,
            message = null,
        )
    }

    fun addFloorMapFromUri(contentUri: String, mimeType: String?) {
        if (blockPhoneMapSetup()) return
        val state = adminFormState.value
        viewModelScope.launch {
            val success = runCatching {
                repository.addFloorMap(
                    NewFloorMap(
                        name = state.floorMapName.ifBlank { "Site map" },
                        floorNumber = state.floorMapFloorNumber.ifBlank { "object" },
                        contentUri = contentUri,
                        mimeType = mimeType,
                    ),
                )
            }.getOrDefault(false)
            adminFormState.value = adminFormState.value.copy(
                floorMapName = if (success) "" else state.floorMapName,
                floorMapFloorNumber = if (success) "" else state.floorMapFloorNumber,
                message = if (success) "Map added." else "Map file is required.",
            )
        }
    }

    fun deleteFloorMap(floorMapId: Long) {
        if (blockPhoneMapSetup()) return
        viewModelScope.launch {
            val deleted = runCatching { repository.deleteFloorMap(floorMapId) }.getOrDefault(false)
            adminFormState.value = adminFormState.value.copy(
                selectedFloorMapId = if (adminFormState.value.selectedFloorMapId == floorMapId) null else adminFormState.value.selectedFloorMapId,
                message = if (deleted) "Map removed." else "Map could not be removed.",
            )
        }
    }

    fun setFloorMapPoint(xFraction: Float, yFraction: Float) {
        if (blockPhoneMapSetup()) return
        val form = adminFormState.value
        val mapId = form.selectedFloorMapId ?: return
        val checkpointId = form.selectedFloorMapCheckpointId ?: return
        viewModelScope.launch {
            val ok = runCatching {
                repository.setFloorMapPoint(mapId, checkpointId, xFraction, yFraction)
            }.getOrDefault(false)

            adminFormState.value = adminFormState.value.copy(
                message = if (ok) "Map point saved." else "Map point could not be saved.",
            )
        }
    }

    /**
     * Updates only the schedule fields. Unlike most form editors it leaves the message and
     * advancedSettingsLoaded alone.
     */
    fun updateScheduleForm(
        kind: PatrolScheduleKind = adminFormState.value.scheduleKind,
        startTime: String = adminFormState.value.scheduleStartTime,
        durationMinutes: String = adminFormState.value.scheduleDurationMinutes,
    ) {
        adminFormState.value = adminFormState.value.copy(
            scheduleKind = kind,
            scheduleStartTime = startTime,
            scheduleDurationMinutes = durationMinutes,
        )
    }

    /**
     * Any edit sets advancedSettingsLoaded, after which adminUiState stops refilling these fields
     * from storage. Nothing is saved here; autoSaveAdvancedSettings writes the form.
     */
    fun updateAdvancedSettingsForm(
        nfcLimit: String = adminFormState.value.nfcLimit,
        nfcRequiredScanOrder: Boolean = adminFormState.value.nfcRequiredScanOrder,
        nfcScanBeepEnabled: Boolean = adminFormState.value.nfcScanBeepEnabled,
        nfcGpsSecureScanMode: String = adminFormState.value.nfcGpsSecureScanMode,
        schedulerEnabled: Boolean = adminFormState.value.schedulerEnabled,
        autoFullscreenMap: Boolean = adminFormState.value.autoFullscreenMap,
        alarmEnabled: Boolean = adminFormState.value.alarmEnabled,
        alarmBeforeMinutes: String = adminFormState.value.alarmBeforeMinutes,
        alarmBeepEnabled: Boolean = adminFormState.value.alarmBeepEnabled,
        usersLimit: String = adminFormState.value.usersLimit,
        nfcUserTagSharingEnabled: Boolean = adminFormState.value.nfcUserTagSharingEnabled,
        nfcOutdoorGpsProfile: String = adminFormState.value.nfcOutdoorGpsProfile,
        nfcIndoorGpsProfile: String = adminFormState.value.nfcIndoorGpsProfile,
    ) {
        adminFormState.value = adminFormState.value.copy(
            nfcLimit = nfcLimit,
            nfcRequiredScanOrder = nfcRequiredScanOrder,
            nfcScanBeepEnabled = nfcScanBeepEnabled,
            nfcGpsSecureScanMode = nfcGpsSecureScanMode,
            schedulerEnabled = schedulerEnabled,
            autoFullscreenMap = autoFullscreenMap,
            alarmEnabled = alarmEnabled,
            alarmBeforeMinutes = alarmBeforeMinutes,
            alarmBeepEnabled = alarmBeepEnabled,
            usersLimit = usersLimit,
            nfcUserTagSharingEnabled = nfcUserTagSharingEnabled,
            nfcOutdoorGpsProfile = nfcOutdoorGpsProfile,
            nfcIndoorGpsProfile = nfcIndoorGpsProfile,
            advancedSettingsLoaded = true,
            message = null,
        )
    }

    /**
     * Keeps at most two upper-case letters. For example " si " becomes "SI". The language becomes
     * the country's default language if it is fully translated, otherwise "en".
     */
    fun updateCountryCode(countryCode: String) {
        if (blockEnterprisePhoneSetup("Country, language, and holidays")) return
        val cleanedCountry = countryCode.trim().uppercase().take(2)
        // Only languages with coverage of at least 100 count as available.
        val availableLanguageCodes = translatedAppLanguages
            .filter { it.coverage >= 100 }
            .map { it.code }
            .toSet()
        val localizedLanguage = defaultLanguageCodeForCountry(cleanedCountry)
            ?.takeIf { it in availableLanguageCodes }
        adminFormState.value = adminFormState.value.copy(
            countryCode = cleanedCountry,
            appLanguageCode = localizedLanguage ?: "en",
            advancedSettingsLoaded = true,
            message = null,
        )
    }

    /**
     * For example " DE " becomes "de" if "de" is a fully translated language, otherwise the
     * language falls back to "en".
     */
    fun updateAppLanguageCode(languageCode: String) {
        if (blockEnterprisePhoneSetup("Country, language, and holidays")) return
        val availableCodes = translatedAppLanguages.filter { it.coverage >= 100 }.map { it.code }.toSet()
        adminFormState.value = adminFormState.value.copy(
            appLanguageCode = languageCode.trim().lowercase().takeIf { it in availableCodes } ?: "en",
            advancedSettingsLoaded = true,
            message = null,
        )
    }

    /**
     * The pairing source and form switch to the new mode at once, with startupInitialized false so
     * the pairing collector only refreshes the URL until the save completes. Afterwards the stored
     * status replaces the guessed values.
     */
    fun updateAppMode(appMode: String) {
        val cleanedMode = appMode.cleanAppMode()
        enterprisePairingSource.value = enterprisePairingSource.value.copy(
            startupInitialized = false,
            appMode = cleanedMode,
            syncTokenSaved = false,
            pairingInProgress = false,
        )
        adminFormState.value = adminFormState.value.copy(
            appMode = cleanedMode,
            advancedSettingsLoaded = true,
            message = null,
        )
        viewModelScope.launch {
            val saved = repository.updateAppMode(cleanedMode)
            // A saved mode change resets the whole login state, which signs out whoever was signed
            // in.
            if (saved) loginState.value = LoginUiState()
            else adminFormState.value = adminFormState.value.copy(
                message = "Organization setup is unavailable. Contact your administrator; local records are retained.",
            )
            val syncStatus = repository.currentEnterpriseSyncStatus()
            enterprisePairingSource.value = enterprisePairingSource.value.copy(
                startupInitialized = true,
                appMode = syncStatus.appMode,
                syncTokenSaved = syncStatus.tokenSaved,
                pairingInProgress = false,
            )
        }
    }

    /**
     * Stores the raw URL and payload as typed; nothing is parsed until
     * pairEnterprisePhoneFromPayload.
     */
    fun updateEnterprisePairingForm(syncApiBaseUrl: String, pairingPayload: String) {
        adminFormState.value = adminFormState.value.copy(
            enterpriseSyncApiBaseUrl = syncApiBaseUrl,
            enterprisePairingPayload = pairingPayload,
            message = null,
        )
    }

    /**
     * Returns false only when the payload cannot be parsed. While a pairing is already running it
     * returns true without starting another, and otherwise it returns true as soon as pairing is
     * launched.
     */
    fun pairEnterprisePhoneFromPayload(rawPayload: String, phoneIdentity: PhoneIdentity): Boolean {
        val current = adminFormState.value
        if (current.enterprisePairingInProgress) return true
        // parseEnterprisePairingPayload also receives the form's current URL, and the URL it
        // returns replaces the form URL before pairing starts.
        val payload = parseEnterprisePairingPayload(rawPayload, current.enterpriseSyncApiBaseUrl)
        if (payload == null) {
            adminFormState.value = current.copy(
                enterprisePairingPayload = rawPayload,
                message = "Pairing QR must include pairingCode or provisioningCode.",
            )
            return false
        }
        enterprisePairingSource.value = enterprisePairingSource.value.copy(
            pairingInProgress = true,
        )
        adminFormState.value = current.copy(
            enterpriseSyncApiBaseUrl = payload.syncApiBaseUrl,
            enterprisePairingPayload = rawPayload,
            enterprisePairingInProgress = true,
            message = "Connecting GuardPatrola phone...",
        )
        // A display name in the payload overrides the phone name sent with the identity.
        viewModelScope.launch {
            val result = runCatching {
                repository.pairEnterprisePhone(
                    payload.syncApiBaseUrl,
                    payload.provisioningCode,
                    phoneIdentity.copy(
                        phoneName = payload.displayName ?: phoneIdentity.phoneName,
                    ),
                )
            }
            // A non-null result means pairing succeeded. A failure never clears a token flag that
            // was already true.
            val syncResult = result.getOrNull()
            // pairingCompletionId grows on every finished attempt, successful or not, and
            // pairingInProgress is released either way.
            enterprisePairingSource.value = enterprisePairingSource.value.copy(
                syncTokenSaved = syncResult != null || enterprisePairingSource.value.syncTokenSaved,
                pairingInProgress = false,
                pairingCompletionId = enterprisePairingSource.value.pairingCompletionId + 1L,
            )
            // On success the payload text is cleared; on failure it is kept for another try, and
            // the message carries the error text or a generic hint.
            adminFormState.value = adminFormState.value.copy(
                enterpriseSyncTokenSaved = syncResult != null || adminFormState.value.enterpriseSyncTokenSaved,
                enterpriseNfcSyncAble = syncResult?.nfcSyncAble ?: adminFormState.value.enterpriseNfcSyncAble,
                enterprisePairingPayload = if (syncResult != null) "" else rawPayload,
                enterprisePairingInProgress = false,
                message =
                    syncResult?.let {
                        if (it.nfcSyncAble) "Pair successful. NFC sync able phone." else "Pair successful."
                    } ?: run {
                        "Organization connection failed: ${result.exceptionOrNull()?.message ?: "Check Sync API URL and setup code."}"
                    },
            )
        }
        return true
    }

    /**
     * The theme is normalized with cleanAppTheme and shown at once, before the repository save
     * finishes. Any save outcome is not reported.
     */
    fun updateAppTheme(appTheme: String) {
        val cleanTheme = appTheme.cleanAppTheme()
        adminFormState.value = adminFormState.value.copy(
            appTheme = cleanTheme,
            message = null,
        )
        viewModelScope.launch {
            repository.updateAppTheme(cleanTheme)
        }
    }

    /**
     * The form's country is stored before syncing, so the holiday sync uses the country shown in
     * the form even if it was never saved.
     */
    fun syncHolidays() {
        if (blockEnterprisePhoneSetup("Country, language, and holidays")) return
        viewModelScope.launch {
            adminFormState.value = adminFormState.value.copy(
                message = "Holiday sync started.",
            )
            repository.updateCountryCode(adminFormState.value.countryCode)
            val synced = repository.syncHolidaysForSelectedCountry()
            adminFormState.value = adminFormState.value.copy(
                message = if (synced) "Holiday dates updated." else "Holiday dates could not be updated.",
            )
        }
    }

    /**
     * Only the form changes; the address is stored with the other settings by
     * persistAdvancedSettings.
     */
    fun updateReportEmail(email: String) {
        adminFormState.value = adminFormState.value.copy(
            reportEmail = email,
            message = null,
        )
    }

    /**
     * Same default-argument pattern for company and site fields. It leaves advancedSettingsLoaded
     * unchanged; see adminUiState for how that flag picks form or stored values.
     */
    fun updateCompanyProfileForm(
        companyProfileName: String = adminFormState.value.companyProfileName,
        companyEmail: String = adminFormState.value.companyEmail,
        companyContact: String = adminFormState.value.companyContact,
        siteName: String = adminFormState.value.siteName,
        siteAddress: String = adminFormState.value.siteAddress,
        siteCity: String = adminFormState.value.siteCity,
        sitePostalCode: String = adminFormState.value.sitePostalCode,
        sitePhone: String = adminFormState.value.sitePhone,
    ) {
        adminFormState.value = adminFormState.value.copy(
            companyProfileName = companyProfileName,
            companyEmail = companyEmail,
            companyContact = companyContact,
            siteName = siteName,
            siteAddress = siteAddress,
            siteCity = siteCity,
            sitePostalCode = sitePostalCode,
            sitePhone = sitePhone,
            message = null,
        )
    }

    /**
     * Smtp port stays text here; persistAdvancedSettings refuses to save unless it parses to a
     * positive number.
     */
    fun updateReportEmailSetupForm(
        deliveryMethod: String = adminFormState.value.reportEmailDeliveryMethod,
        gmailAccountEmail: String = adminFormState.value.gmailAccountEmail,
        smtpHost: String = adminFormState.value.smtpHost,
        smtpPort: String = adminFormState.value.smtpPort,
        smtpUsername: String = adminFormState.value.smtpUsername,
        smtpPassword: String = adminFormState.value.smtpPassword,
        smtpFromEmail: String = adminFormState.value.smtpFromEmail,
    ) {
        adminFormState.value = adminFormState.value.copy(
            reportEmailDeliveryMethod = deliveryMethod,
            gmailAccountEmail = gmailAccountEmail,
            smtpHost = smtpHost,
            smtpPort = smtpPort,
            smtpUsername = smtpUsername,
            smtpPassword = smtpPassword,
            smtpFromEmail = smtpFromEmail,
            advancedSettingsLoaded = true,
            message = null,
        )
    }

    /**
     * The day stays text here; persistAdvancedSettings only saves when it parses to 1..31.
     */
    fun updatePeriodicReportsForm(
        enabled: Boolean = adminFormState.value.periodicReportsEnabled,
        frequency: String = adminFormState.value.periodicReportFrequency,
        day: String = adminFormState.value.periodicReportDay,
        recipientEmail: String = adminFormState.value.periodicReportRecipientEmail,
        html: Boolean = adminFormState.value.periodicReportsHtml,
    ) {
        adminFormState.value = adminFormState.value.copy(
            periodicReportsEnabled = enabled,
            periodicReportFrequency = frequency,
            periodicReportDay = day,
            periodicReportRecipientEmail = recipientEmail,
            periodicReportsHtml = html,
            advancedSettingsLoaded = true,
            message = null,
        )
    }

    /**
     * Issue list texts are blocked in enterprise mode. Otherwise they are stored as given and
     * parsed elsewhere into option lists and maps.
     */
    fun updateIssueReportLists(
        issueOptions: String = adminFormState.value.issueReportOptions,
        urgencyOptions: String = adminFormState.value.issueUrgencyOptions,
        issuePresetUrgencies: String = adminFormState.value.issuePresetUrgencies,
        issueReportContexts: String = adminFormState.value.issueReportContexts,
        issueUrgencyActions: String = adminFormState.value.issueUrgencyActions,
    ) {
        if (blockEnterprisePhoneSetup("Reports logs")) return
        adminFormState.value = adminFormState.value.copy(
            issueReportOptions = issueOptions,
            issueUrgencyOptions = urgencyOptions,
            issuePresetUrgencies = issuePresetUrgencies,
            issueReportContexts = issueReportContexts,
            issueUrgencyActions = issueUrgencyActions,
            advancedSettingsLoaded = true,
            message = null,
        )
    }

    /**
     * "Previous" moves to a higher index in reportSessions. The raw value may grow past the last
     * report, and adminUiState clamps what is shown, so canShowPreviousReport is what marks the
     * end.
     */
    fun showPreviousReport() {
        adminFormState.value = adminFormState.value.copy(
            reportSessionIndex = adminFormState.value.reportSessionIndex + 1,
            message = null,
        )
    }

    /**
     * "Next" moves toward index 0 and never goes below it.
     */
    fun showNextReport() {
        adminFormState.value = adminFormState.value.copy(
            reportSessionIndex = (adminFormState.value.reportSessionIndex - 1).coerceAtLeast(0),
            message = null,
        )
    }

    /**
     * Uses the clamped selection from adminUiState, so the report deleted is the one on screen.
     */
    fun deleteSelectedReport() {
        val sessionId = adminUiState.value.selectedReportSessionId ?: return
        viewModelScope.launch {
            // A failed delete is reported the same way as a refused one.
            val deleted = runCatching { repository.deleteReportSession(sessionId) }.getOrDefault(false)
            adminFormState.value = adminFormState.value.copy(
                message = if (deleted) "Report deleted." else "Report could not be deleted.",
            )
        }
    }

    /**
     * Saves the current form; an invalid numeric field silently skips the save.
     */
    fun autoSaveAdvancedSettings() {
        persistAdvancedSettings()
    }

    /**
     * advancedSettingsLoaded is set first, so this toggle stays visible through the save.
     */
    fun updateAutoFullscreenMap(enabled: Boolean) {
        adminFormState.value = adminFormState.value.copy(
            autoFullscreenMap = enabled,
            advancedSettingsLoaded = true,
            message = null,
        )
        // The toggle is saved at once. advancedSettingsLoaded stays true because the save never resets
        // it.
        persistAdvancedSettings()
    }

    // Saves only when every numeric field parses and is in range; save errors are ignored.
    private fun persistAdvancedSettings() {
        // The form is read once, so the saved settings are a consistent snapshot even if the form
        // changes while the save runs.
        val form = adminFormState.value
        val nfcLimit = form.nfcLimit.toIntOrNull()
        val usersLimit = form.usersLimit.toIntOrNull()
        val alarmBeforeMinutes = form.alarmBeforeMinutes.toIntOrNull()
        val periodicReportDay = form.periodicReportDay.toIntOrNull()
        val smtpPort = form.smtpPort.toIntOrNull()
        if (nfcLimit == null || usersLimit == null || alarmBeforeMinutes == null ||
            periodicReportDay == null || smtpPort == null
        ) return
        // Range rules: nfcLimit, usersLimit and smtpPort above 0, reminder minutes 0..180, report
        // day 1..31. For example alarmBeforeMinutes "200" makes the whole save skip.
        if (nfcLimit <= 0 || usersLimit <= 0 || alarmBeforeMinutes !in 0..180 ||
            periodicReportDay !in 1..31 || smtpPort <= 0
        ) return
        // Any exception from the save is swallowed, and its result is not shown to the user.
        viewModelScope.launch {
            runCatching {
                // Arguments are positional, so their order must match the AdvancedSettings
                // constructor exactly. The literal 40 (maximum GPS offset) is always written.
                repository.updateAdvancedSettings(
                    AdvancedSettings(
                        form.companyProfileName,
                        form.companyEmail,
                        form.companyContact,
                        form.siteName,
                        form.siteAddress,
                        form.siteCity,
                        form.sitePostalCode,
                        form.sitePhone,
                        form.appMode,
                        form.appTheme,
                        form.reportEmail,
                        nfcLimit,
                        form.nfcRequiredScanOrder,
                        form.nfcScanBeepEnabled,
                        form.nfcGpsSecureScanMode,
                        form.nfcUserTagSharingEnabled,
                        form.nfcOutdoorGpsProfile.toGpsAccuracyBufferMeters(false),
                        form.nfcIndoorGpsProfile.toGpsAccuracyBufferMeters(true),
                        40,
                        form.schedulerEnabled,
                        form.autoFullscreenMap,
                        form.alarmEnabled,
                        alarmBeforeMinutes,
                        form.alarmBeepEnabled,
                        usersLimit,
                        form.periodicReportsEnabled,
                        form.periodicReportFrequency,
                        periodicReportDay,
                        form.periodicReportRecipientEmail,
                        form.reportEmailDeliveryMethod,
                        form.gmailAccountEmail,
                        form.smtpHost,
                        smtpPort,
                        form.smtpUsername,
                        form.smtpPassword,
                        form.smtpFromEmail,
                        form.periodicReportsHtml,
                        form.countryCode,
                        form.appLanguageCode,
                        form.issueReportOptions,
                        form.issueUrgencyOptions,
                        form.issuePresetUrgencies,
                        form.issueReportContexts,
                        form.issueUrgencyActions,
                    )
                )
            }.getOrDefault(false)
        }
    }

    /**
     * Adds a new user when none is being edited, otherwise updates the edited one. New and updated
     * users always get the USER role.
     */
    fun addUser() {
        if (blockEnterprisePhoneSetup("Users")) {
            return
        }
        val form = adminFormState.value
        // The confirmation is checked before launching, so a mismatch never reaches the
        // repository.
        if (!form.password.matchesConfirmation(form.passwordConfirmation)) {
            adminFormState.value = form.copy(message = "Password confirmation does not match.")
            return
        }
        viewModelScope.launch {
            // A null id from addUser, a false update result and a thrown error all count as not
            // saved.
            val saved = runCatching {
                // Without an id being edited a new user is added, otherwise the existing one is updated.
                val editingUserId = form.editingUserId
                if (editingUserId == null) {
                    repository.addUser(
                        NewUser(
                            form.firstName,
                            form.lastName,
                            form.company,
                            form.personType,
                            form.phone,
                            form.email,
                            form.password,
                            AppUserRole.USER
                        )
                    ) != null
                } else {
                    repository.updateUser(
                        UserUpdate(
                            editingUserId,
                            form.firstName,
                            form.lastName,
                            form.company,
                            form.personType,
                            form.phone,
                            form.email,
                            form.password,
                            AppUserRole.USER
                        )
                    )
                }
            }.getOrDefault(false)
            // After a save the user fields are cleared and the form leaves edit mode. The message
            // is chosen from the id captured at the start.
            adminFormState.value =
                if (saved) {
                    adminFormState.value.copy(
                        editingUserId = null,
                        firstName = "",
                        lastName = "",
                        company = "",
                        companyProfileName = adminFormState.value.companyProfileName,
                        personType = "Normal user",
                        phone = "",
                        email = "",
                        password = "",
                        passwordConfirmation = "",
                        message = if (form.editingUserId == null) "User added." else "User updated."
                    )
                } else {
                    // Every failed or refused save shows this message, whatever the cause.
                    adminFormState.value.copy(message = "First name is required.")
                }
        }
    }

    /**
     * The password must be non-blank and match its confirmation before the repository is called.
     * Both fields are cleared only after a successful save.
     */
    fun saveSettingsPassword() {
        val state = adminFormState.value
        if (state.settingsPassword.isBlank()) {
            adminFormState.value = state.copy(message = "Setting password is required.")
            return
        }
        if (!state.settingsPassword.matchesConfirmation(state.settingsPasswordConfirmation)) {
            adminFormState.value = state.copy(message = "Password confirmation does not match.")
            return
        }
        viewModelScope.launch {
            val saved = runCatching { repository.updateSettingsPassword(state.settingsPassword) }.getOrDefault(false)
            adminFormState.value =
                if (saved) {
                    adminFormState.value.copy(
                        settingsPassword = "",
                        settingsPasswordConfirmation = "",
                    message = "Status: Admin password changed."
                    )
                } else {
                    adminFormState.value.copy(message = "Status: Admin password could not be saved.")
                }
        }
    }

    /**
     * Enterprise mode refuses deletion. On success the form leaves any user edit, even if a
     * different user was open.
     */
    fun deleteUser(userId: Long) {
        if (blockEnterprisePhoneSetup("Users")) {
            return
        }
        viewModelScope.launch {
            val deleted = runCatching { repository.deleteUser(userId) }.getOrDefault(false)
            adminFormState.value =
                if (deleted) {
                    adminFormState.value.copy(
                        editingUserId = null,
                        message = "User deleted."
                    )
                } else {
                    adminFormState.value.copy(message = "User could not be deleted.")
                }
        }
    }

    /**
     * Checks run in this order: state guards, site sync, details validation, required fields,
     * placement choice, indoor level. The first failure sets its message and returns.
     */
    fun addCheckpoint() {
        val state = adminFormState.value
        if (state.checkpointSaving || state.checkpointWizardStep != CheckpointWizardStep.REVIEW || state.waitingForCheckpointNfcScan) return

        val location = state.checkpointLocation.trim()
        val name = state.checkpointName.trim()
        // Adding a checkpoint needs the site sync described in adminUiState.
        if (!adminUiState.value.enterpriseSiteSynced) {
            adminFormState.value = state.copy(
                message = "Sync this phone from web before adding Patrol NFC.",
            )
            return
        }
        checkpointDetailsError(adminUiState.value)?.let { message ->
            adminFormState.value = state.copy(message = message)
            return
        }
        if (state.tagUid.isBlank() || name.isBlank() || location.isBlank()) {
            adminFormState.value = state.copy(message = "NFC tag, NFC name, and site are required before submitting the scan.")
            return
        }
        if (!state.placementTypeSelected) {
            adminFormState.value = state.copy(message = "Choose Indoor or Outdoor before confirming Patrol NFC.")
            return
        }
        // A blank level counts as ground floor; anything unparsable or out of range is rejected.
        if (state.placementType == NfcPlacementType.INDOOR && state.floorNumber.trim().ifBlank { "0" }.toIntOrNull()?.let { it !in -10..50 } != false) {
            adminFormState.value = state.copy(message = "Indoor Patrol NFC checkpoints require a level from -10 to 50.")
            return
        }

        // checkpointSaving is set before launching. The step, edit, scan, correction and cancel
        // methods all return early while it is set, so the form cannot change under the save.
        adminFormState.value = state.copy(
            checkpointSaving = true,
            message = null,
        )
        viewModelScope.launch {
            // The result is a Boolean from the tag check or the repository, or the thrown error
            // itself.
            val savedCheckpoint = runCatching {
                val editingCheckpointId = state.editingCheckpointId
                // A tag already bound to another checkpoint yields false without saving.
                if (!repository.isNfcTagAvailableForCheckpoint(state.tagUid, editingCheckpointId)) {
                    false
                } else if (editingCheckpointId == null) {
                    repository.addCheckpoint(
                        NewCheckpoint(
                            tagUid = state.tagUid,
                            name = name,
                            locationLabel = location,
                            placementType = state.placementType,
                            floorNumber = state.floorNumber.trim().ifBlank { "0" },
                            description = state.checkpointDescription,
                            assignedUserId = state.checkpointAssignedUserId,
                            gpsLatitude = state.checkpointGpsLatitude,
                            gpsLongitude = state.checkpointGpsLongitude,
                            gpsAccuracyMeters = state.checkpointGpsAccuracyMeters,
                            mandatory = state.checkpointMandatory,
                            broken = state.checkpointBroken,
                            correctedPosition = state.checkpointCorrectedPosition,
                        ),
                    )
                } else {
                    repository.updateCheckpoint(
                        CheckpointUpdate(
                            checkpointId = editingCheckpointId,
                            tagUid = state.tagUid,
                            name = name,
                            locationLabel = location,
                            placementType = state.placementType,
                            floorNumber = state.floorNumber.trim().ifBlank { "0" },
                            description = state.checkpointDescription,
                            assignedUserId = state.checkpointAssignedUserId,
                            gpsLatitude = state.checkpointGpsLatitude,
                            gpsLongitude = state.checkpointGpsLongitude,
                            gpsAccuracyMeters = state.checkpointGpsAccuracyMeters,
                            mandatory = state.checkpointMandatory,
                            broken = state.checkpointBroken,
                            correctedPosition = state.checkpointCorrectedPosition,
                        ),
                    )
                }
            }.getOrElse { error -> error }
            // true moves the wizard to SAVED. Any false Boolean shows the tag-in-use message, and
            // a thrown error shows the retry message with the details kept.
            adminFormState.value = if (savedCheckpoint is Boolean && savedCheckpoint) {
                adminFormState.value.copy(
                    checkpointSaving = false,
                    checkpointWizardStep = CheckpointWizardStep.SAVED,
                    checkpointCorrectedPosition = null,
                    waitingForCheckpointNfcScan = false,
                    message = null,
                )
            } else {
                adminFormState.value.copy(
                    checkpointSaving = false,
                    message = when (savedCheckpoint) {
                        is Boolean -> "Patrol NFC tag is already used. Scan a different Patrol NFC tag."
                        else -> "Checkpoint could not be saved. Your details are kept. Try again."
                    },
                )
            }
        }
    }

    /**
     * The form and the scan request id are read before launching, so the scan is handled with the
     * state at the moment the tag arrived, not when the coroutine runs.
     */
    fun captureAdminNfcTag(tagUid: String, gpsSample: GpsLocationSample?, onCheckpointNfcNeedsGpsCapture: () -> Unit = {}) {
        val form = adminFormState.value
        val scanRequestId = checkpointScans.currentRequest
        viewModelScope.launch {
            captureAdminNfcTagScan(form, tagUid, scanRequestId, gpsSample, onCheckpointNfcNeedsGpsCapture)
        }
    }

    /**
     * Scanning is refused while saving, after SAVED, or before the site is synced. Otherwise it
     * starts a fresh scan request and clears the previous tag.
     */
    fun requestCheckpointNfcScan() {
        val state = adminFormState.value
        if (state.checkpointSaving || state.checkpointWizardStep == CheckpointWizardStep.SAVED) return
        if (!adminUiState.value.enterpriseSiteSynced) {
            adminFormState.value = state.copy(
                message = "Sync this phone from web before scanning Patrol NFC.",
            )
            return
        }
        // The gate is started before the form moves to SCAN, so a tag delivered right after this
        // call already sees the new request.
        checkpointScans.start()
        adminFormState.value = adminFormState.value.copy(
            checkpointWizardStep = CheckpointWizardStep.SCAN,
            tagUid = "",
            waitingForCheckpointNfcScan = true,
            message = null,
        )
    }

    /**
     * Loads an existing checkpoint into the wizard on the SCAN step with the tag cleared. A blank
     * scan location falls back to the checkpoint's stored location.
     */
    fun requestEnterpriseCheckpointNfcPairing(checkpointId: Long, scanLocation: String) {
        if (adminFormState.value.checkpointSaving) return
        val checkpoint = adminUiState.value.checkpoints.firstOrNull { it.id == checkpointId } ?: return
        val title = scanLocation.trim().ifBlank { checkpoint.location }
        checkpointScans.start()
        // Opens the wizard on the scan step so the tag can be paired to the existing checkpoint.
        adminFormState.value = adminFormState.value.copy(
            editingCheckpointId = checkpoint.id,
            checkpointWizardStep = CheckpointWizardStep.SCAN,
            tagUid = "",
            checkpointName = checkpoint.name,
            checkpointLocation = title,
            placementType = checkpoint.placementType,
            checkpointEditorVisible = true,
            floorNumber = checkpoint.floorNumber.ifBlank { "0" },
            checkpointDescription = checkpoint.description,
            checkpointAssignedUserId = checkpoint.assignedUserId,
            checkpointGpsLatitude = checkpoint.gpsLatitude,
            checkpointGpsLongitude = checkpoint.gpsLongitude,
            checkpointGpsAccuracyMeters = checkpoint.gpsAccuracyMeters,
            checkpointCorrectedPosition = null,
            checkpointBroken = checkpoint.broken,
            waitingForCheckpointNfcScan = true,
            message = null,
        )
    }

    /**
     * This and moveCheckpointToIndex only forward to the repository; the new order shows up
     * through the next dashboard emission.
     */
    fun moveCheckpoint(checkpointId: Long, direction: Int) {
        viewModelScope.launch {
            repository.moveCheckpointOrder(checkpointId, direction)
        }
    }

    fun moveCheckpointToIndex(checkpointId: Long, targetIndex: Int) {
        viewModelScope.launch {
            repository.moveCheckpointToIndex(checkpointId, targetIndex)
        }
    }

    /**
     * Web-confirmed checkpoints cannot be edited on the phone in enterprise mode. Otherwise any
     * pending scan is cancelled and the wizard reopens on DETAILS with the checkpoint's values.
     */
    fun editCheckpoint(checkpointId: Long) {
        if (adminFormState.value.checkpointSaving) return
        val checkpoint = adminUiState.value.checkpoints.firstOrNull { it.id == checkpointId } ?: return
        if (checkpoint.confirmedOnWeb && adminUiState.value.appMode == "Enterprise") {
            adminFormState.value = adminFormState.value.copy(
                message = "Confirmed NFC checkpoints can only be edited on the web.",
            )
            return
        }
        checkpointScans.cancel()
        adminFormState.value = adminFormState.value.copy(
            editingCheckpointId = checkpoint.id,
            checkpointSaving = false,
            checkpointWizardStep = CheckpointWizardStep.DETAILS,
            tagUid = checkpoint.tagUid,
            checkpointName = checkpoint.name,
            checkpointLocation = checkpoint.location,
            placementType = checkpoint.placementType,
            checkpointEditorVisible = true,
            floorNumber = checkpoint.floorNumber.ifBlank { "0" },
            checkpointDescription = checkpoint.description,
            checkpointAssignedUserId = checkpoint.assignedUserId,
            checkpointGpsLatitude = checkpoint.gpsLatitude,
            checkpointGpsLongitude = checkpoint.gpsLongitude,
            checkpointGpsAccuracyMeters = checkpoint.gpsAccuracyMeters,
            checkpointCorrectedPosition = null,
            checkpointBroken = checkpoint.broken,
            waitingForCheckpointNfcScan = false,
            message = null,
        )
    }

    /**
     * Returns every checkpoint field to its defaults: outdoor placement, floor "0", no GPS and no
     * pending scan. It is ignored while a save runs.
     */
    fun cancelCheckpointEdit() {
        if (adminFormState.value.checkpointSaving) return
        checkpointScans.cancel()
        adminFormState.value = adminFormState.value.copy(
            editingCheckpointId = null,
            checkpointReplacement = false,
            checkpointSaving = false,
            checkpointWizardStep = CheckpointWizardStep.DETAILS,
            tagUid = "",
            checkpointName = "",
            checkpointLocation = "",
            placementType = NfcPlacementType.OUTDOOR,
            checkpointEditorVisible = false,
            floorNumber = "0",
            checkpointDescription = "",
            checkpointAssignedUserId = null,
            checkpointGpsLatitude = null,
            checkpointGpsLongitude = null,
            checkpointGpsAccuracyMeters = null,
            checkpointCorrectedPosition = null,
            checkpointBroken = false,
            waitingForCheckpointNfcScan = false,
            message = null,
        )
    }

    /**
     * The form is reset only when the deleted checkpoint was the one being edited; otherwise only
     * the message changes.
     */
    fun deleteCheckpoint(checkpointId: Long) {
        viewModelScope.launch {
            val deleted = runCatching { repository.deleteCheckpoint(checkpointId) }.getOrDefault(false)
            val current = adminFormState.value
            if (deleted && current.editingCheckpointId == checkpointId) {
                // The checkpoint being edited is gone, so the form is reset as well.
                adminFormState.value = current.copy(
                    editingCheckpointId = null,
                    tagUid = "",
                    checkpointName = "",
                    checkpointLocation = "",
                    placementType = NfcPlacementType.OUTDOOR,
                    checkpointEditorVisible = false,
                    floorNumber = "0",
                    checkpointDescription = "",
                    checkpointAssignedUserId = null,
                    checkpointGpsLatitude = null,
                    checkpointGpsLongitude = null,
                    checkpointGpsAccuracyMeters = null,
                    checkpointBroken = false,
                    waitingForCheckpointNfcScan = false,
                    message = "Patrol NFC checkpoint deleted.",
                )
            } else {
                adminFormState.value = current.copy(
                    message = if (deleted) "Patrol NFC checkpoint deleted." else "Patrol NFC checkpoint could not be deleted.",
                )
            }
        }
    }

    /**
     * The same call covers both broken and missing reports, chosen by the flag.
     */
    fun markCheckpointBroken(checkpointId: Long, missing: Boolean) {
        viewModelScope.launch {
            val saved = runCatching { repository.markCheckpointBroken(checkpointId, missing) }.getOrDefault(false)
            adminFormState.value = adminFormState.value.copy(
                message = if (saved) "NFC report queued for web sync." else "NFC report could not be saved.",
            )
        }
    }

    /**
     * Reuses the pairing flow with the checkpoint's own location, then marks the form as a
     * replacement.
     */
    fun replaceCheckpoint(checkpointId: Long) {
        val checkpoint = adminUiState.value.checkpoints.firstOrNull { it.id == checkpointId } ?: return
        requestEnterpriseCheckpointNfcPairing(checkpointId, checkpoint.location)
        // Flag the form as waiting for the replacement tag to be scanned.
        adminFormState.value = adminFormState.value.copy(checkpointReplacement = true)
    }

    /**
     * Blocked in enterprise mode. The start time must parse through toMinuteOfDayOrNull and the
     * duration must be a whole number above 0, otherwise only the format hint is shown.
     */
    fun addPatrolSchedule() {
        if (blockEnterprisePhoneSetup("Patrol schedule")) {
            return
        }
        val form = adminFormState.value
        val startMinuteOfDay = form.scheduleStartTime.toMinuteOfDayOrNull()
        val durationMinutes = form.scheduleDurationMinutes.toIntOrNull()
        if (startMinuteOfDay != null && durationMinutes != null && durationMinutes > 0) {
            viewModelScope.launch {
                val saved = runCatching {
                    repository.addPatrolTimeWindow(
                        NewPatrolTimeWindow(form.scheduleKind, startMinuteOfDay, durationMinutes)
                    )
                }.getOrDefault(false)
                // A successful add clears the time and duration fields; a failed one keeps them
                // for correction.
                adminFormState.value = if (saved) {
                    adminFormState.value.copy(
                        scheduleStartTime = "",
                        scheduleDurationMinutes = "",
                        message = "Patrol time added."
                    )
                } else {
                    adminFormState.value.copy(message = "Patrol time could not be saved.")
                }
            }
            return
        }
        adminFormState.value = form.copy(message = "Use start time HH:mm and duration in minutes.")
    }

    /**
     * Blocked in enterprise mode. A thrown error reads the same as a refused delete.
     */
    fun deletePatrolSchedule(scheduleId: Long) {
        if (blockEnterprisePhoneSetup("Patrol schedule")) {
            return
        }
        viewModelScope.launch {
            val deleted = runCatching {
                repository.deletePatrolTimeWindow(scheduleId)
            }.getOrDefault(false)
            adminFormState.value = adminFormState.value.copy(
                message = if (deleted) "Patrol time removed." else "Patrol time could not be removed."
            )
        }
    }

    /**
     * The patrol is stopped before the event is cleared, so the status falls back to the default
     * text for the new run state.
     */
    fun stopPatrol() {
        viewModelScope.launch {
            repository.stopPatrol()
            events.value = null
        }
    }

    /**
     * The user id is read before launching, so the report keeps the user who was signed in when it
     * was submitted.
     */
    fun submitIssueReport(
        checkpointId: Long?,
        reportContext: String,
        issue: String,
        urgency: String,
        notes: String,
        gpsLatitude: Double?,
        gpsLongitude: Double?,
        actionToBeTaken: String,
        actionTakenConfirmed: Boolean,
        occurredAtEpochMillis: Long
    ) {
        // Only a signed-in user (not an admin) is attached to the report.
        val userId = loginState.value
            .takeIf { it.signedInRole == LoginRole.USER }
            ?.selectedUserId
        viewModelScope.launch {
            val saved = runCatching {
                repository.submitIssueReport(
                    userId,
                    checkpointId,
                    reportContext,
                    issue,
                    urgency,
                    notes,
                    gpsLatitude,
                    gpsLongitude,
                    actionToBeTaken,
                    actionTakenConfirmed,
                    occurredAtEpochMillis
                )
            }.getOrDefault(false)
            // A thrown error and a false result both give the same failure message.
            if (!saved) {
                events.value = "Incident could not be submitted."
                return@launch
            }
            // The saved message depends on the current mode: enterprise mode adds that server
            // delivery is still pending.
            events.value = if (repository.currentEnterpriseSyncStatus().appMode == "Enterprise") {
                "Incident saved on this phone. Awaiting server delivery; it will retry automatically."
            } else {
                "Incident saved on this phone."
            }
        }
    }

    /**
     * Callers await the repository result. It also sets the event text and returns whether the
     * result needs warning feedback.
     */
    suspend fun recordNfcScan(tagUid: String, currentLocationSample: GpsLocationSample?): Boolean {
        val result = repository.recordNfcScan(tagUid, currentLocationSample)
        // A location warning takes precedence over a plain location status. For example a success
        // with both set shows only the warning text.
        events.value = when (result) {
            is NfcScanResult.Success -> when {
                result.locationWarningMessage != null ->
                    "Scanned checkpoint: ${result.checkpointName}. ${result.locationWarningMessage}"
                result.locationStatusMessage != null ->
                    "Scanned checkpoint: ${result.checkpointName}. ${result.locationStatusMessage}"
                else -> "Scanned checkpoint: ${result.checkpointName}."
            }
            NfcScanResult.NoActivePatrol -> "Start patrol before scanning checkpoints."
            is NfcScanResult.UnknownTag -> "Unknown NFC tag: ${result.tagUid}."
            is NfcScanResult.AlreadyScanned -> "${result.checkpointName} was already scanned."
            is NfcScanResult.WrongOrder -> "Scan rejected. Next checkpoint: ${result.expectedName}."
            is NfcScanResult.NotOnRoute -> "Scan rejected: ${result.checkpointName} is not on this route."
        }
        return result.needsWarningFeedback()
    }

    fun clearMessage() {
        events.value = null
        adminFormState.value = adminFormState.value.copy(
            message = null
        )
    }

    /**
     * Maps one dashboard to the screen state. Preset urgencies start with "Broken NFC" set to
     * "Medium", and a stored preset for the same issue replaces it because the right-hand map wins
     * in Map.plus. Issue options always include the broken-NFC incident via withBrokenNfcIncident.
     */
    private fun PatrolDashboard.toUiState(
        eventMessage: String?,
        gpsStatusMessage: String
    ): PatrolUiState {
        // An active session wins, then a latest session with an end time; anything else is Idle.
        val runState = when {
            activeSession != null -> PatrolRunState.Active(
                sessionId = activeSession.patrolSessionId,
                startedAtLabel = activeSession.startedAtEpochMillis.toDateTimeLabel()
            )
            latestSession?.endedAtEpochMillis != null -> PatrolRunState.Finished(
                status = latestSession.status,
                summary = latestSession.summaryLabel()
            )
            else -> PatrolRunState.Idle
        }
        // The pending sync count is only shown in enterprise mode and is 0 otherwise.
        val pendingSync = if (settings.appMode == "Enterprise") pendingSyncCount else 0
        // Outside enterprise mode this is always true; in enterprise mode it needs a token and a finished sync.
        val isEnterpriseReady = settings.appMode != "Enterprise" || (
            !settings.enterpriseSyncToken.isNullOrBlank() &&
                settings.enterpriseSyncedAtEpochMillis != null &&
                !settings.enterpriseSyncPending
            )

        // canStart needs no active session, a schedule that allows starting, and no
        // "device_not_enrolled" sync reason. Track point count and distance label are fixed at 0
        // and "0 m" here.
        return PatrolUiState(
            pendingSyncCount = pendingSync,
            syncConfigurationReady = isEnterpriseReady,
            nextReminderStartAt = nextReminderStartAt,
            guardName = activeGuard?.name ?: "Unassigned guard",
            companyName = settings.companyName.orEmpty(),
            companyShortName = settings.companyShortName,
            appMode = settings.appMode,
            appTheme = cleanAppTheme(settings.appTheme),
            mapMode = settings.mapMode,
            scheduleName = activeSchedule?.name ?: "No active patrol schedule",
            scheduleWindow = activeSchedule?.toWindowLabel() ?: "None",
            requiredCheckpoints = requiredCheckpoints.toUiModels(),
            runState = runState,
            lastPatrolLabel = if (displayLastPatrolEarly) "Early patrol" else displayLastPatrolStatus.toLastPatrolLabel(),
            canStart = activeSession == null &&
                scheduleAllowsStart &&
                settings.enterpriseSyncReason != "device_not_enrolled",
            canStop = activeSession != null,
            statusMessage = eventMessage ?: defaultStatusMessage(runState, latestSession),
            eventMessage = eventMessage,
            gpsStatusMessage = gpsStatusMessage,
            nfcEnabled = settings.nfcEnabled,
            gpsTrackingEnabled = settings.gpsTrackingEnabled,
            nfcScanBeepEnabled = settings.nfcScanBeepEnabled,
            nfcGpsSecureScanMode = settings.nfcGpsSecureScanMode,
            patrolDayType = patrolDayType,
            alarmEnabled = settings.alarmEnabled,
            autoFullscreenMap = settings.autoFullscreenMap,
            alarmBeforeMinutes = normalizedReminderMinutes(settings.alarmBeforeMinutes),
            alarmBeepEnabled = settings.alarmBeepEnabled,
            scheduleStartMinuteOfDay = activeSchedule?.effectiveStartMinuteOfDay(),
            gpsTrackPointCount = 0,
            totalDistanceLabel = "0 m",
            deviceLatitude = latestGpsSample?.latitude,
            deviceLongitude = latestGpsSample?.longitude,
            deviceAccuracyMeters = latestGpsSample?.accuracyMeters,
            gpsTrackPoints = gpsTrackPoints.map { GpsTrackPointUiModel(it.latitude, it.longitude, it.accuracyMeters) },
            floorMaps = floorMaps.map { it.toFloorMapUiModel() },
            floorMapPoints = floorMapPoints.map { it.toFloorMapPointUiModel() },
            incidentMarkers = issueReports
                .filter { hasStandaloneIncidentMapMarker(it.issue) }
                .mapNotNull { report ->
                    val latitude = report.gpsLatitude
                    val longitude = report.gpsLongitude
                    // Markers need both coordinates present and finite, so a NaN or infinite value
                    // drops the report from the map.
                    if (latitude != null && longitude != null && latitude.isFinite() && longitude.isFinite()) {
                        IncidentMapUiModel(
                            report.issueReportId,
                            report.issue,
                            report.urgency,
                            latitude,
                            longitude,
                            report.createdAtEpochMillis.toDateTimeLabel()
                        )
                    } else {
                        null
                    }
                },
            issueOptions = withBrokenNfcIncident(settings.issueReportOptions.toOptionList(emptyList())),
            urgencyOptions = defaultUrgencyOptions(),
            issuePresetUrgencies = mapOf("Broken NFC" to "Medium") +
                settings.issuePresetUrgencies.toPresetMap(emptyMap()),
            issueContexts = settings.issueReportContexts.toPresetMap(emptyMap()),
            urgencyActions = settings.issueUrgencyActions.toPresetMap(defaultUrgencyActions()),
            incidentPolicyJson = settings.incidentPolicyJson
        )
    }

    /**
     * Idle shows the last session's summary when there is one.
     */
    private fun defaultStatusMessage(runState: PatrolRunState, latestSession: PatrolSessionEntity?): String = when (runState) {
        PatrolRunState.Idle -> latestSession?.summaryLabel() ?: "Ready to start the next patrol."
        is PatrolRunState.Active -> "Patrol is currently active."
        is PatrolRunState.Finished -> runState.summary
    }

    /**
     * Only the first unscanned checkpoint gets a floor hint, measured from the floor of the last
     * scanned checkpoint in list order.
     */
    private fun List<ScheduleCheckpointProgress>.toUiModels(): List<CheckpointUiModel> {
        val nextCheckpointId = firstOrNull { !it.isScanned }?.checkpointId
        // If that last scanned checkpoint has no numeric floor, for example an outdoor one,
        // previousFloor is null and no hint is produced.
        val previousFloor = asReversed().firstOrNull { it.isScanned }?.floorNumber?.toIntOrNull()

        return map { checkpoint ->
            checkpoint.toUiModel(
                floorHintLabel = checkpoint.takeIf {
                    nextCheckpointId != null && it.checkpointId == nextCheckpointId
                }?.toFloorHintLabel(previousFloor)
            )
        }
    }

    /**
     * isScanned is always false in this mapping; the progress flag goes to isNfcLogged instead.
     */
    private fun ScheduleCheckpointProgress.toUiModel(
        floorHintLabel: String?
    ) = CheckpointUiModel(
        checkpointId = checkpointId,
        name = name,
        locationLabel = locationLabel,
        placementLabel = when (placementType) {
            // For example an indoor checkpoint on floor "2" gives "Indoor (Floor 2)", and a blank
            // floor gives just "Indoor".
            NfcPlacementType.INDOOR -> "Indoor" + (floorNumber?.takeIf { it.isNotBlank() }?.let { " (Floor $it)" }.orEmpty())
            NfcPlacementType.OUTDOOR -> "Outdoor"
        },
        requiredOrderLabel = requiredOrder.toString(),
        floorNumber = floorNumber,
        placementType = placementType,
        floorHintLabel = floorHintLabel,
        latitude = gpsLatitude,
        longitude = gpsLongitude,
        gpsAccuracyMeters = gpsAccuracyMeters,
        isScanned = false,
        isBroken = broken,
        isNfcLogged = isScanned
    )

    /**
     * For example a previous floor of 2 and a next floor of 5 give "3 floors up", and 3 to 2 gives
     * "One floor down". The same floor, an outdoor checkpoint or an unparsable floor gives null.
     */
    private fun ScheduleCheckpointProgress.toFloorHintLabel(previousFloor: Int?): String? {
        if (placementType != NfcPlacementType.INDOOR) return null
        val nextFloor = floorNumber?.toIntOrNull() ?: return null
        val baseFloor = previousFloor ?: return null
        val floorDelta = nextFloor - baseFloor
        return when {
            floorDelta == 1 -> "One floor up"
            floorDelta == -1 -> "One floor down"
            floorDelta > 1 -> "$floorDelta floors up"
            floorDelta < -1 -> "${-floorDelta} floors down"
            else -> null
        }
    }

    /**
     * Gives one sentence per session status, shown as the idle or finished status text.
     */
    private fun PatrolSessionEntity.summaryLabel(): String = when (status) {
        PatrolSessionStatus.COMPLETED -> "Last patrol completed successfully."
        PatrolSessionStatus.INCOMPLETE -> "Last patrol ended before all checkpoints were completed."
        PatrolSessionStatus.FAILED -> "Last patrol failed validation."
        PatrolSessionStatus.MISSED -> "The last scheduled patrol was missed."
        PatrolSessionStatus.SUSPICIOUS -> "The last patrol was flagged for suspicious activity."
        PatrolSessionStatus.SCHEDULED -> "A patrol is scheduled and waiting to start."
        PatrolSessionStatus.ACTIVE -> "A patrol is currently active."
    }


    /**
     * For example COMPLETED gives "Completed"; ACTIVE, SCHEDULED and null give "None"; every other
     * status gives "Incomplete".
     */
    private fun PatrolSessionStatus?.toLastPatrolLabel(): String = when (this) {
        PatrolSessionStatus.COMPLETED -> "Completed"
        PatrolSessionStatus.ACTIVE, PatrolSessionStatus.SCHEDULED, null -> "None"
        else -> "Incomplete"
    }

    /**
     * Builds the plain-text report for one session from the dashboard's per-session and
     * per-schedule lookups.
     */
    private fun AdminDashboard.toReportText(session: PatrolSessionEntity?): String {
        if (session == null) return "No patrol report is available yet."
        val endedAt = session.endedAtEpochMillis?.toDateTimeLabel() ?: "Still active"
        // Scans are keyed by checkpoint, so repeated scans of one checkpoint keep only the last in
        // list order, and "Checkpoints scanned" counts distinct checkpoints.
        val scans = reportScansBySessionId[session.patrolSessionId].orEmpty()
            .associateBy { it.checkpointId }
        // A session without a schedule has no required checkpoints and gets the "none configured"
        // line.
        val requiredCheckpoints = session.scheduleId?.let { reportCheckpointsByScheduleId[it] }.orEmpty()
        val issues = reportIssuesBySessionId[session.patrolSessionId].orEmpty()
        // The site falls back from site name to company name to "Not set", skipping blank values.
        val siteName = settings.siteName?.takeIf { it.isNotBlank() }
            ?: settings.companyName?.takeIf { it.isNotBlank() }
            ?: "Not set"
        val siteAddress = settings.formatLocationAddress()
        val contactPerson = settings.companyContact?.takeIf { it.isNotBlank() }
        // The trailing trim removes the final line break that appendLine leaves.
        return buildString {
            appendLine("Patrola report")
            if (contactPerson != null) appendLine("Dear $contactPerson,")
            appendLine("Session ID: ${session.patrolSessionId}")
            appendLine("Site: $siteName")
            appendLine("Address: $siteAddress")
            appendLine("User: ${reportUserNamesBySessionId[session.patrolSessionId] ?: "Unassigned"}")
            appendLine("Phone: ${session.phoneName}")
            appendLine("Phone ID: ${session.phoneId}")
            appendLine("Mode: ${session.appMode}")
            appendLine("Status: ${session.status}")
            appendLine("Started: ${session.startedAtEpochMillis.toDateTimeLabel()}")
            appendLine("Ended: $endedAt")
            appendLine("Checkpoints scanned: ${scans.size}")
            appendLine("Out of order: ${scans.values.count { !it.matchedExpectedOrder }} (not enforced)")
            appendLine("All required checkpoints scanned: ${if (session.allRequiredCheckpointsScanned) "Yes" else "No"}")
            appendLine("Started within window: ${if (session.startedWithinWindow) "Yes" else "No"}")
            appendLine("Distance: ${session.totalDistanceMeters.toDistanceLabel()}")
            appendLine("Checkpoints:")
            if (requiredCheckpoints.isEmpty()) {
                appendLine("No required checkpoints configured for this patrol.")
            } else {
                requiredCheckpoints.forEach { checkpoint ->
                    val scanned = scans[checkpoint.checkpointId]
                    // A required checkpoint with no scan reads as a warning line instead of a
                    // time.
                    appendLine(checkpoint.toReportLine(scanned?.scannedAtEpochMillis))
                }
            }
            session.validationNotes?.takeIf { it.isNotBlank() }?.let { appendLine("Notes: $it") }
            appendIssueReports(issues)
        }.trim()
    }

    /**
     * For example required order 2, name "Gate", location "North" and no scan give "#2 Gate
     * (North): WARNING: not scanned".
     */
    private fun ReportScheduleCheckpointDetails.toReportLine(scannedAtEpochMillis: Long?): String {
        val scannedText = scannedAtEpochMillis
            ?.let { "Scanned at ${it.toDateTimeLabel()}" }
            ?: "WARNING: not scanned"
        return "#$requiredOrder $name ($locationLabel): $scannedText"
    }

    /**
     * Both ends are formatted as HH:mm, so a window that crosses midnight still shows a clock
     * time.
     */
    private fun PatrolScheduleEntity.toWindowLabel(): String {
        return "${startMinuteOfDay.toClockLabel()} - ${endMinuteOfDay.toClockLabel()}"
    }

    // Start minute for today's date, as chosen by the repository's randomization.
    private fun PatrolScheduleEntity.effectiveStartMinuteOfDay(): Int =
        randomPatrolStartMinute(this, Instant.now().atZone(ZoneId.systemDefault()).toLocalDate())

    // Minute of day to "HH:mm", wrapping hours past midnight.
    private fun Int.toClockLabel(): String {
        // For example 1500 minutes gives hour 25 % 24 = 1 and minute 0, shown as "01:00".
        val hour = (this / 60) % 24
        val minute = this % 60
        return "%02d:%02d".format(hour, minute)
    }

    /**
     * Builds the view model with a repository wired to this database and each of its DAOs, passed
     * positionally.
     */
    class Factory(
        private val database: PatrolaDatabase
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Also accepts requests for a supertype of PatrolViewModel, such as ViewModel itself,
            // since isAssignableFrom checks that direction.
            if (modelClass.isAssignableFrom(PatrolViewModel::class.java)) {
                return PatrolViewModel(
                    PatrolRepository(
                        database,
                        database.appUserDao(),
                        database.guardDao(),
                        database.checkpointDao(),
                        database.floorMapDao(),
                        database.floorMapPointDao(),
                        database.patrolScheduleDao(),
                        database.patrolSessionDao(),
                        database.gpsTrackPointDao(),
                        database.nfcScanDao(),
                        database.patrolAlertDao(),
                        database.issueReportDao(),
                        database.appSettingsDao(),
                        database.holidayCountryDao(),
                        database.holidayDateDao(),
                        database.loginLogDao(),
                    )
                ) as T
            }
            // Any other class fails here, naming the requested class.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
