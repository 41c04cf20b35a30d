package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject
import si.bellezo.patrola.MainActivity
import si.bellezo.patrola.data.local.UserLoginMethod
import si.bellezo.patrola.data.repository.AdminDashboard
import si.bellezo.patrola.data.repository.PatrolRepository
import si.bellezo.patrola.data.repository.PhoneIdentity
import si.bellezo.patrola.data.repository.cleanAppTheme
import si.bellezo.patrola.data.repository.cleanUserLoginMethod

class PatrolViewModel : ViewModel() {
    private val repository = PatrolRepository(
        MainActivity.database
    )
    private val events = MutableStateFlow<String?>(null)
    private val loginState = MutableStateFlow(LoginUiState())

    /**
     * WhileSubscribed(5_000) keeps the upstream flows running for 5 s after the last collector
     * leaves, so a quick resubscribe, such as a rotation, does not restart them.
     */
    val uiState: StateFlow<PatrolUiState> = combine(
        repository.observeRun(),
        events,
        repository.observeNfcCheckpoints(),
        repository.observePeriodicReportRuntime(),
        repository.observeOfficePunches()
    ) { run, event, checkpoints, periodicReportRuntime, officePunches ->
        PatrolUiState(
            runState = run,
            events = event,
            nfcCheckpoints = checkpoints,
            periodicReportRuntime = periodicReportRuntime,
            officeTimerPunches = officePunches
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = PatrolUiState()
    )

    val users: StateFlow<List<UserUiModel>> = repository.observeUsers()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList()
        )

    val loginUiState: StateFlow<LoginUiState> = loginState

    val enterprisePairingSourceState: StateFlow<EnterprisePairingSourceState> = repository.observeEnterprisePairingSourceState()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = EnterprisePairingSourceState()
        )

    val adminUiState: StateFlow<AdminUiState> = combine(
        loginUiState,
        repository.observeAdminDashboard(),
        users
    ) { login, dashboard, userList ->
        if (!login.isSignedIn) {
            // When signed out, only the visibility flags are carried over. Dashboard data is never
            // exposed.
            AdminUiState(
                isPasswordChangeVisible = login.isPasswordChangeVisible,
                isNfcTrainingVisible = login.isNfcTrainingVisible
            )
        } else {
            val mapUsers = buildAdminMapUsers(
                dashboard.summary.users,
                dashboard.summary.mobileNfcTags + dashboard.summary.mobileNfcDevices
            )
            AdminUiState(
                isAuthorized = true,
                isPasswordChangeVisible = login.isPasswordChangeVisible,
                isNfcTrainingVisible = login.isNfcTrainingVisible,
                summary = dashboard.summary,
                pairedPhones = dashboard.phones,
                mapUsers = mapUsers,
                locationSharing = dashboard.locationSharing,
                twoWaySync = dashboard.twoWaySync,
                users = buildAdminUserRows(
                    users = dashboard.summary.users,
                    nowUtcEpochMillis = System.currentTimeMillis()
                ),
                recentEvents = buildAdminRecentEvents(
                    events = dashboard.summary.events,
                    userNamesById = userList.associate { it.id to it.displayName }
                ),
                diagnosticLines = buildAdminDiagnosticLines(
                    nativeLibrary = System.mapLibraryName("sqlcipher"),
                    nativeLibraryLoaded = dashboard.diagnostics.nativeLibraryLoaded,
                    databaseOpen = dashboard.diagnostics.databaseOpen,
                    databaseOpenMessage = dashboard.diagnostics.databaseOpenMessage
                )
            ).withPersistedSettings(dashboard)
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = AdminUiState()
    )

    private fun AdminUiState.withPersistedSettings(dashboard: AdminDashboard): AdminUiState {
        val settings = dashboard.settings
        val userLoginMethod: UserLoginMethod = cleanUserLoginMethod(settings.userLoginMethod)
        return copy(
            companyNameSummary = settings.companyName ?: "Not set",
            companyName = settings.companyName.orEmpty(),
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
            nfcSettingsLoaded = true,
            nfcGpsSecureScanMode = settings.nfcGpsSecureScanMode,
            nfcUserTagSharingEnabled = settings.nfcUserTagSharingEnabled,
            nfcOutdoorGpsAccuracy = toGpsAccuracyProfile(settings.nfcOutdoorGpsOffsetMeters, false),
            nfcIndoorGpsAccuracy = toGpsAccuracyProfile(settings.nfcIndoorGpsOffsetMeters, true),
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
            enterpriseSyncTokenConfigured = !settings.enterpriseSyncToken.isNullOrBlank(),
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
            issueSettingsLoaded = true
        )
    }

    fun startPatrol(phoneIdentity: PhoneIdentity) {
        viewModelScope.launch {
            // Starting a patrol is abandoned when the automatic config sync reports failure.
            if (!syncEnterpriseMobileConfigAutomatically(true)) return@launch
            val state = loginState.value
            // A user id is passed only for the USER role. Any other role starts the patrol with a
            // null user.
            val userId = state.selectedUserId.takeIf { state.signedInRole == LoginRole.USER }
            repository.startPatrol(userId, phoneIdentity)
            // This clears any leftover event message once the patrol has started.
            events.value = null
        }
    }

    private val loginMethodChange = MutableStateFlow<JSONObject?>(null)
    private val loginMethodScanWaiting = MutableStateFlow(false)
    private val loginMethodChangeMessage = MutableStateFlow<String?>(null)
    private var loginChangePassword = ""
    private var loginChangeUserId = ""
    private var loginChangeRequestId = ""
    private var loginChangeGeneration = 0
    private var loginChangeLoading = false
    private var loginChangeSending = false
    fun getLoginMethodChange() = loginMethodChange
    fun getLoginMethodScanWaiting() = loginMethodScanWaiting
    fun getLoginMethodChangeMessage() = loginMethodChangeMessage
    fun isLoginMethodScanCaptureActive(): Boolean {
        // Tag capture stays active both while waiting for the scan and while the scanned result is
        // being sent.
        return loginMethodScanWaiting.value || loginChangeSending
    }
    fun refreshLoginMethodChange() {
        // Overlapping refreshes are dropped, and refreshes are skipped while a change is being
        // sent. The flag is reset in finally, and exceptions are swallowed, so a failed lookup
        // leaves the previous request in place.
        if (loginChangeLoading || loginChangeSending) return
        loginChangeLoading = true
        viewModelScope.launch {
            try {
                val pending = repository.pendingLoginMethodChange()
                // A request that was known before and is now gone triggers a config sync.
                val shouldResync = pending == null && loginMethodChange.value != null
                // The scan is cancelled when the request id changes, including a request appearing
                // or disappearing, or when it has expired. optString on a null request yields
                // null, so two nulls compare equal and nothing is cancelled.
                if (pending?.optString("id") != loginMethodChange.value?.optString("id") || pending?.optString("status") == "expired") cancelLoginMethodScan()
                loginMethodChange.value = pending
                // A config sync after a finished request is skipped while a patrol is active.
                if (shouldResync && uiState.value.runState !is PatrolRunState.Active)
                    syncEnterpriseMobileConfigAutomatically(false)
            } catch (_: Exception) {
            } finally { loginChangeLoading = false }
        }
    }
    fun prepareLoginMethodScan(password: String, userId: String) {
        if (loginChangeSending || uiState.value.runState is PatrolRunState.Active) return
        // The generation is captured before the suspending password check so a cancel or request
        // change during the check can be detected afterwards.
        val generation = loginChangeGeneration
        viewModelScope.launch {
            val authorized = repository.loginSettings(password)
            // This re-checks after the suspension because the request may have been cancelled or a
            // patrol started while the password was being verified.
            if (generation != loginChangeGeneration || uiState.value.runState is PatrolRunState.Active) return@launch
            if (!authorized) {
                loginMethodChangeMessage.value = "Admin password is incorrect."
                return@launch
            }
            // If the pending request disappeared meanwhile, nothing is armed and no message is
            // shown, even though the password was correct.
            val request = loginMethodChange.value ?: return@launch
            loginChangePassword = password
            loginChangeUserId = userId
            loginChangeRequestId = request.optString("id")
            loginMethodScanWaiting.value = true
            loginMethodChangeMessage.value = "Scan the login NFC tag now. The current login method stays active."
        }
    }
    fun cancelLoginMethodScan() {
        // Bumping the generation makes any prepareLoginMethodScan coroutine still waiting on the
        // password check drop its result, so a cancelled scan cannot be re-armed.
        loginChangeGeneration++
        loginChangePassword = ""
        loginChangeUserId = ""
        loginChangeRequestId = ""
        loginMethodScanWaiting.value = false
        loginMethodChangeMessage.value = null
    }
}
