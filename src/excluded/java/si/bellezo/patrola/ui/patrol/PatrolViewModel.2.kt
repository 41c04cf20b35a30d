/*
 * Turns repository flows and local mutable state into the read-only screen state that the patrol
 * and admin screens collect. uiState merges the run, the pending event message, NFC checkpoints,
 * periodic report runtime and office punches into one PatrolUiState. adminUiState is built from
 * loginUiState, the admin dashboard and the users flow, so it depends on the other shared flows
 * declared above it. Every exposed flow is shared in viewModelScope and shows its default value
 * until its upstream emits.
 */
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
    /**
     * MainActivity.database is read once, when this view model is constructed, so this instance
     * keeps whatever database object was there at that moment.
     */
    private val repository = PatrolRepository(
        MainActivity.database
    )
    /**
     * A single optional message, where null means none. It is one of uiState's combined sources,
     * so each new value re-emits the whole PatrolUiState.
     */
    private val events = MutableStateFlow<String?>(null)
    /**
     * Backing state for loginUiState. Because adminUiState combines loginUiState, any change here,
     * such as the sign-in flag, rebuilds the admin state.
     */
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

    /**
     * Empty until the repository's first emission. adminUiState uses it only to map user ids to
     * display names for recent events.
     */
    val users: StateFlow<List<UserUiModel>> = repository.observeUsers()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList()
        )

    /**
     * Exposes loginState under the read-only StateFlow type, so callers cannot assign it through
     * this property.
     */
    val loginUiState: StateFlow<LoginUiState> = loginState

    /**
     * Holds the default EnterprisePairingSourceState until the repository first emits.
     */
    val enterprisePairingSourceState: StateFlow<EnterprisePairingSourceState> = repository.observeEnterprisePairingSourceState()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = EnterprisePairingSourceState()
        )

    /**
     * combine emits only after each source has emitted once, so adminUiState stays at the
     * unauthorized AdminUiState() until the dashboard flow delivers its first value.
     */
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
            // The second argument joins the summary's mobileNfcTags and mobileNfcDevices with +
            // and passes them in one argument.
            val mapUsers = buildAdminMapUsers(
                dashboard.summary.users,
                dashboard.summary.mobileNfcTags + dashboard.summary.mobileNfcDevices
            )
            // Built fresh on every emission, and withPersistedSettings(dashboard) is applied last,
            // on top of these fields. The user rows take the current time when the combine runs,
            // so any time-relative values change only when an upstream flow emits, not as time
            // passes. associate keeps the last name for a repeated id. System.mapLibraryName turns
            // "sqlcipher" into the platform's file name, for example libsqlcipher.so on Android.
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
}
