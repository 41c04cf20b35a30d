/*
 * Holds one immutable snapshot of what the patrol screen shows: guard and company labels,
 * schedule, run state, GPS track, floor maps, incident markers and issue and urgency choices.
 * Every field has a default, so a bare constructor call gives a loading placeholder with run state
 * Idle and both start and stop disallowed.
 */
package si.bellezo.patrola.ui.patrol

/**
 * As a data class, a new state comes from copy, naming only the changed fields. Equality compares
 * every field, lists and maps included. The nullable fields, such as the reminder start, the
 * schedule start minute and the device position, stay null until a caller supplies a value.
 */
data class PatrolUiState(
    val pendingSyncCount: Int = 0,
    val syncConfigurationReady: Boolean = false,
    val nextReminderStartAt: Long? = null,
    val guardName: String = "Loading...",
    val companyName: String = "",
    val companyShortName: String = "",
    val appMode: String = "Enterprise",
    val appTheme: String = "SILVER",
    val mapMode: String = "AUTOMATIC",
    val scheduleName: String = "Preparing patrol schedule",
    val scheduleWindow: String = "",
    val requiredCheckpoints: List<CheckpointUiModel> = emptyList(),
    val runState: PatrolRunState = PatrolRunState.Idle,
    val lastPatrolLabel: String = "None",
    val canStart: Boolean = false,
    val canStop: Boolean = false,
    val statusMessage: String = "Loading patrol data...",
    val eventMessage: String? = null,
    val gpsStatusMessage: String = "GPS is captured only when an NFC checkpoint is scanned.",
    val nfcEnabled: Boolean = true,
    val gpsTrackingEnabled: Boolean = false,
    val nfcScanBeepEnabled: Boolean = true,
    val nfcGpsSecureScanMode: String = "ALL",
    val patrolDayType: String = "Weekday",
    val alarmEnabled: Boolean = false,
    val autoFullscreenMap: Boolean = false,
    val alarmBeforeMinutes: Int = 10,
    val alarmBeepEnabled: Boolean = true,
    val scheduleStartMinuteOfDay: Int? = null,
    val gpsTrackPointCount: Int = 0,
    val totalDistanceLabel: String = "0 m",
    val deviceLatitude: Double? = null,
    val deviceLongitude: Double? = null,
    val deviceAccuracyMeters: Float? = null,
    val gpsTrackPoints: List<GpsTrackPointUiModel> = emptyList(),
    val floorMaps: List<FloorMapUiModel> = emptyList(),
    val floorMapPoints: List<FloorMapPointUiModel> = emptyList(),
    val incidentMarkers: List<IncidentMapUiModel> = emptyList(),
    val issueOptions: List<String> = defaultIssueOptions(),
    val urgencyOptions: List<String> = defaultUrgencyOptions(),
    val issuePresetUrgencies: Map<String, String> = defaultIssuePresetUrgencies(),
    val issueContexts: Map<String, String> = defaultIssueContexts(),
    val urgencyActions: Map<String, String> = defaultUrgencyActions(),
    val incidentPolicyJson: String = ""
)
