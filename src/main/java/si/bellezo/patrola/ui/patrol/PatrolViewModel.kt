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

/**
 * Holds screen state for the patrol, admin and login views. Each public StateFlow starts from a
 * default value and is fed by repository flows collected in viewModelScope.
 */
class PatrolViewModel(private val repository: PatrolRepository) : ViewModel() {
    private val events = MutableStateFlow<String?>(null)
    private val gpsStatus = MutableStateFlow("GPS is captured only when an NFC checkpoint is scanned.")
    private val loginState = MutableStateFlow(LoginUiState())

    private var loginChangeGeneration = 0
    private var loginChangeLoading = false
    private var loginChangeSending = false
    private var loginChangeRequestId = ""

    /**
     * WhileSubscribed(5_000) keeps the upstream combine alive for five seconds after the last
     * collector leaves, so a brief resubscription does not restart it.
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
     * Starts as an empty list until the first admin dashboard arrives.
     */
    val users: StateFlow<List<UserUiModel>> = repository.observeAdminDashboard()
        .map { dashboard -> dashboard.users.map { it.toUserUiModel() } }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList()
        )

    val loginUiState: StateFlow<LoginUiState> = loginState

    private val enterprisePairingSource = MutableStateFlow(EnterprisePairingSourceState())

    val enterprisePairingSourceState: StateFlow<EnterprisePairingSourceState> = enterprisePairingSource

    private val adminFormState = MutableStateFlow(AdminUiState())

    private val checkpointScans = CheckpointScanGate()

    /**
     * The form state is overlaid by the dashboard: persisted settings are rewritten from it on
     * every emission, while form-only fields such as the chosen report index carry through.
     */
    val adminUiState: StateFlow<AdminUiState> = repository.observeAdminDashboard()
        .combine(adminFormState) { dashboard, form ->
            val advancedForm = if (form.advancedSettingsLoaded) form else form.withPersistedSettings(dashboard)
            // An empty session list makes lastIndex -1, and coerceIn(0, -1) throws, so the empty
            // case is pinned to 0 first. Otherwise an out-of-range index is clamped: 7 with three
            // sessions becomes 2.
            val selectedIndex = if (dashboard.reportSessions.isEmpty()) {
                0
            } else {
                form.reportSessionIndex.coerceIn(0, dashboard.reportSessions.lastIndex)
            }
            val selectedSession = dashboard.reportSessions.getOrNull(selectedIndex)
            advancedForm.copy(
                users = dashboard.users.map { it.toUserUiModel() },
                checkpoints = dashboard.checkpoints.map { checkpoint ->
                    checkpoint.toAdminCheckpointUiModel(dashboard.users)
                },
                schedules = dashboard.schedules.map { it.toAdminScheduleUiModel() },
                floorMaps = dashboard.floorMaps.map { map -> map.toFloorMapUiModel() },
                floorMapPoints = dashboard.floorMapPoints.map { point -> point.toFloorMapPointUiModel() },
                appMode = dashboard.settings.appMode,
                appTheme = dashboard.settings.appTheme.cleanAppTheme(),
                companyNameLabel = dashboard.settings.companyName ?: "Not set",
                companyName = dashboard.settings.companyName ?: "",
                companyEmail = dashboard.settings.companyEmail ?: "",
                companyContact = dashboard.settings.companyContact ?: "",
                siteName = dashboard.settings.siteName ?: "",
                siteAddress = dashboard.settings.siteAddress ?: "",
                siteCity = dashboard.settings.siteCity ?: "",
                sitePostalCode = dashboard.settings.sitePostalCode ?: "",
                sitePhone = dashboard.settings.sitePhone ?: "",
                reportEmail = dashboard.settings.reportEmail ?: "",
                schedulerEnabled = dashboard.settings.schedulerEnabled,
                autoFullscreenMap = dashboard.settings.autoFullscreenMap,
                alarmEnabled = dashboard.settings.alarmEnabled,
                alarmBeforeMinutesText = dashboard.settings.alarmBeforeMinutes.toString(),
                alarmBeepEnabled = dashboard.settings.alarmBeepEnabled,
                nfcLimitText = dashboard.settings.nfcLimit.toString(),
                nfcRequiredScanOrder = dashboard.settings.nfcRequiredScanOrder,
                nfcScanBeepEnabled = dashboard.settings.nfcScanBeepEnabled,
                nfcGpsSecureScanMode = dashboard.settings.nfcGpsSecureScanMode,
                nfcUserTagSharingEnabled = dashboard.settings.nfcUserTagSharingEnabled,
                nfcOutdoorGpsProfile = dashboard.settings.nfcOutdoorGpsOffsetMeters.toGpsAccuracyProfile(isIndoor = false),
                nfcIndoorGpsProfile = dashboard.settings.nfcIndoorGpsOffsetMeters.toGpsAccuracyProfile(isIndoor = true),
                usersLimitText = dashboard.settings.usersLimit.toString(),
                periodicReportsEnabled = dashboard.settings.periodicReportsEnabled,
                periodicReportFrequency = dashboard.settings.periodicReportFrequency,
                periodicReportDayText = dashboard.settings.periodicReportDay.toString(),
                periodicReportRecipientEmail = dashboard.settings.periodicReportRecipientEmail ?: "",
                periodicReportDeliveryMethod = dashboard.settings.reportEmailDeliveryMethod,
                periodicReportGmailEmail = dashboard.settings.gmailAccountEmail ?: "",
                periodicReportSmtpHost = dashboard.settings.smtpHost ?: "",
                periodicReportSmtpPort = dashboard.settings.smtpPort.toString(),
                periodicReportSmtpUsername = dashboard.settings.smtpUsername ?: "",
                periodicReportSmtpPassword = dashboard.settings.smtpPassword ?: "",
                periodicReportSmtpFrom = dashboard.settings.smtpFromEmail ?: "",
                periodicReportHtml = dashboard.settings.periodicReportsHtml,
                publicHolidayCountryCode = dashboard.settings.countryCode,
                appLanguage = dashboard.settings.appLanguageCode,
                holidayCountries = dashboard.holidayCountries.map {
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
                holidaysUpdatedLabel = dashboard.settings.holidaysUpdatedAtEpochMillis
                    ?.toDateTimeLabel()
                    ?: "Never updated",
                issueReportOptions = dashboard.settings.issueReportOptions,
                issueUrgencyOptions = dashboard.settings.issueUrgencyOptions,
                issuePresetUrgencies = dashboard.settings.issuePresetUrgencies,
                issueReportContexts = dashboard.settings.issueReportContexts,
                issueUrgencyActions = dashboard.settings.issueUrgencyActions,
                enterpriseSyncPending = dashboard.settings.enterpriseSyncPending,
                enterpriseSyncReason = dashboard.settings.enterpriseSyncReason ?: "",
                enterpriseSyncApiBaseUrl = dashboard.settings.enterpriseSyncApiBaseUrl
                    ?.takeIf(String::isNotBlank)
                    ?: advancedForm.enterpriseSyncApiBaseUrl.takeIf(String::isNotBlank)
                    ?: "https://app.example/sync-api",
                enterpriseSyncTokenSaved = !dashboard.settings.enterpriseSyncToken.isNullOrBlank(),
                enterprisePhoneId = dashboard.settings.enterprisePhoneId ?: "",
                enterpriseCompanyId = dashboard.settings.enterpriseCompanyId ?: "",
                enterpriseLocationId = dashboard.settings.enterpriseLocationId ?: "",
                enterpriseNfcSyncAble = dashboard.settings.enterpriseNfcSyncAble,
                enterpriseSyncActive = dashboard.settings.appMode == "Enterprise" &&
                    !dashboard.settings.enterpriseSyncToken.isNullOrBlank() &&
                    !dashboard.settings.siteName.isNullOrBlank() &&
                    !dashboard.settings.siteName.equals("Not paired", ignoreCase = true) &&
                    dashboard.settings.enterpriseSyncedAtEpochMillis != null,
                userLoginMethod = dashboard.settings.userLoginMethod.cleanUserLoginMethod(),
                sharedUserLoginNfcTagUid = dashboard.settings.sharedUserLoginNfcTagUid ?: "",
                deviceUserMode = dashboard.settings.deviceUserMode.cleanDeviceUserMode(),
                personalDeviceUserId = dashboard.settings.personalDeviceUserId,
                loginLogEntries = dashboard.loginLogs.map { it.toLoginLogUiModel() },
                reportText = dashboard.toReportText(selectedSession),
                reportSessionIndex = selectedIndex,
                reportSessionCount = dashboard.reportSessions.size,
                reportSessionId = selectedSession?.patrolSessionId,
                reportCanLoadOlder = selectedIndex < dashboard.reportSessions.lastIndex,
                reportCanLoadNewer = selectedIndex > 0
            )
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = AdminUiState()
        )

    /**
     * Receives loginState, the same flow exposed read-only as loginUiState.
     */
    private val userLoginPreparation = UserLoginPreparation(loginState)

    private val mobileConfigRefreshMutex = Mutex()

    init {
        // These steps run in order in one coroutine, so the sync status is read only after startup
        // state is ensured and the config refresh has returned.
        viewModelScope.launch {
            repository.ensureStartupState()

            // Refresh the enterprise mobile config on startup without blocking on failure.
            syncEnterpriseMobileConfigAutomatically(blockOnFailure = false)

            val syncStatus = repository.currentEnterpriseSyncStatus()
            // Setting loaded to true switches the URL collector below from form-only updates to
            // full pairing-source updates.
            enterprisePairingSource.value = enterprisePairingSource.value.copy(
                loaded = true,
                appMode = syncStatus.appMode,
                tokenSaved = syncStatus.tokenSaved,
                tokenLoading = false
            )
        }

        viewModelScope.launch {
            repository.observeAdminDashboard().collect { dashboard ->
                val activeCheckpoints = dashboard.checkpoints.filter { it.active }
                adminFormState.update { state ->
                    val selectedId = state.editingScheduleId
                    // A schedule being edited keeps its checkpoint selection untouched by
                    // dashboard updates.
                    if (selectedId > 0L) return@update state

                    // Parses the comma list, dropping blanks, non-numbers and ids that are not
                    // active. For example, "3, ,x,9" with only checkpoint 3 active gives [3].
                    val currentIds = state.scheduleCheckpointIds
                        .split(',')
                        .mapNotNull { it.trim().takeIf(String::isNotEmpty)?.toLongOrNull() }
                        .filter { id -> activeCheckpoints.any { it.id == id } }

                    // When active checkpoints exist and the field holds text but no valid id, the
                    // else branch leaves the state as typed. An empty field defaults to the first
                    // active checkpoint, and with no active checkpoints the selection resolves to
                    // an empty list.
                    val nextIds = when {
                        activeCheckpoints.isEmpty() && currentIds.isEmpty() -> emptyList()
                        currentIds.isNotEmpty() -> currentIds
                        state.scheduleCheckpointIds.isEmpty() -> {
                            listOfNotNull(activeCheckpoints.firstOrNull()?.id)
                        }
                        else -> return@update state
                    }

                    // The comparison uses the parsed ids, not the raw text, so "3,9" whose only
                    // surviving id is 3 keeps its text unchanged.
                    if (nextIds == currentIds) {
                        state
                    } else {
                        // Any change to the selection also clears the long-stay hints and the
                        // schedule message.
                        state.copy(
                            scheduleCheckpointIds = nextIds.joinToString(","),
                            scheduleLongStayHintsByCheckpointId = emptyMap(),
                            scheduleMessage = null
                        )
                    }
                }
            }
        }
        viewModelScope.launch {
            repository.observeAdminDashboard().collect { dashboard ->
                val status = Triple(
                    dashboard.settings.appMode,
                    dashboard.settings.enterpriseSyncApiBaseUrl,
                    dashboard.settings.enterpriseSyncToken
                )

                // Until init has read the sync status, only the URL field is filled, a user-edited
                // URL is kept, and the pairing source is left for init to set.
                if (!enterprisePairingSource.value.loaded) {
                    adminFormState.update { state ->
                        if (state.enterpriseSyncApiBaseUrlEdited) return@update state

                        // Fallback order is the stored non-blank URL, then the current form value,
                        // then the built-in default.
                        val dbUrl = dashboard.settings.enterpriseSyncApiBaseUrl
                            ?.takeIf { it.isNotBlank() }
                            ?: state.enterpriseSyncApiBaseUrl.takeIf { it.isNotBlank() }
                            ?: "https://app.example/sync-api"

                        state.copy(enterpriseSyncApiBaseUrl = dbUrl)
                    }
                    return@collect
                }

                // Once loaded, a stored non-blank URL wins over the form value without consulting
                // the edited flag, and the token-saved flag follows the stored token.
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
                // differs from what it already holds.
                if (enterprisePairingSource.value.appMode == status.first &&
                    enterprisePairingSource.value.tokenSaved == status.third?.isNotBlank()
                ) {
                    return@collect
                }

                // Each replacement raises publicCheckSequence by one, while tokenSequence is
                // carried over unchanged.
                val sequence = enterprisePairingSource.value.publicCheckSequence + 1L
                enterprisePairingSource.value = EnterprisePairingSourceState(
                    loaded = true,
                    appMode = status.first,
                    tokenSaved = status.third?.isNotBlank() == true,
                    tokenLoading = false,
                    publicCheckSequence = sequence,
                    tokenSequence = enterprisePairingSource.value.tokenSequence
                )
            }
        }

    }

    private val loginMethodChange = MutableStateFlow<JSONObject?>(null)

    private val loginMethodScanWaiting = MutableStateFlow(false)

    private val loginMethodChangeMessage = MutableStateFlow<String?>(null)

    private var loginChangeUserId = ""

    private var loginChangePassword = ""

}
