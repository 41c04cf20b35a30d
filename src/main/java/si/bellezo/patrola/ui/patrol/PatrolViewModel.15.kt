package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.local.PatrolSessionEntity
import si.bellezo.patrola.data.local.PatrolSessionStatus
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.data.repository.NfcScanResult
import si.bellezo.patrola.data.repository.PatrolDashboard
import si.bellezo.patrola.data.repository.PatrolRepository
import si.bellezo.patrola.data.repository.ScheduleCheckpointProgress
import si.bellezo.patrola.data.repository.cleanAppTheme
import si.bellezo.patrola.data.repository.needsWarningFeedback
import si.bellezo.patrola.reminder.normalizedReminderMinutes

class PatrolViewModel(
    private val repository: PatrolRepository
) : ViewModel() {
    private val events = MutableStateFlow<String?>(null)
    private val adminFormState = MutableStateFlow(AdminUiState())

    suspend fun recordNfcScan(tagUid: String, currentLocationSample: GpsLocationSample?): Boolean {
        val result = repository.recordNfcScan(tagUid, currentLocationSample)
        events.value = when (result) {
            is NfcScanResult.Success -> when {
                // A warning message takes precedence over a plain status message, so at most one
                // location message is shown.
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
        // The return value tells the caller whether to give warning feedback; the event text is
        // set in either case.
        return result.needsWarningFeedback()
    }

    fun clearMessage() {
        events.value = null
        // Clears both the scan event text and the admin form message.
        adminFormState.value = adminFormState.value.copy(
            message = null
        )
    }

    private fun PatrolDashboard.toUiState(
        eventMessage: String?,
        gpsStatusMessage: String?
    ): PatrolUiState {
        val runState = when {
            // An active session takes precedence over the latest session. A latest session without
            // an end time falls through to Idle.
            activeSession != null -> PatrolRunState.Active(
                patrolSessionId = activeSession.patrolSessionId,
                startedAtLabel = activeSession.startedAtEpochMillis.toDateTimeLabel()
            )
            latestSession?.endedAtEpochMillis != null -> PatrolRunState.Finished(
                status = latestSession.status,
                summary = latestSession.summaryLabel()
            )
            else -> PatrolRunState.Idle
        }
        // Pending sync items are reported only in Enterprise mode; other modes always show 0.
        val pendingSync = if (settings.appMode == "Enterprise") pendingSyncCount else 0
        // Outside enterprise mode this is always true; in enterprise mode it needs a token and a finished sync.
        val isEnterpriseReady = settings.appMode != "Enterprise" || (
            !settings.enterpriseSyncToken.isNullOrBlank() &&
                settings.enterpriseSyncedAtEpochMillis != null &&
                !settings.enterpriseSyncPending
            )

        return PatrolUiState(
            pendingSyncCount = pendingSync,
            isEnterpriseReady = isEnterpriseReady,
            nextReminderStartAt = nextReminderStartAt,
            activeGuardName = activeGuard?.name ?: "Unassigned guard",
            companyName = settings.companyName.orEmpty(),
            companyShortName = settings.companyShortName,
            appMode = settings.appMode,
            appTheme = cleanAppTheme(settings.appTheme),
            mapMode = settings.mapMode,
            activeScheduleName = activeSchedule?.name ?: "No active patrol schedule",
            activeScheduleWindow = activeSchedule?.toWindowLabel() ?: "None",
            requiredCheckpoints = requiredCheckpoints.toUiModels(),
            runState = runState,
            lastPatrolLabel = if (displayLastPatrolEarly) "Early patrol" else displayLastPatrolStatus.toLastPatrolLabel(),
            canStartPatrol = activeSession == null &&
                scheduleAllowsStart &&
                settings.enterpriseSyncReason != "device_not_enrolled",
            canStopPatrol = activeSession != null,
            statusMessage = eventMessage ?: defaultStatusMessage(runState, latestSession),
            eventMessage = eventMessage,
            locationStatusMessage = gpsStatusMessage,
            nfcEnabled = settings.nfcEnabled,
            isLocationTrackingEnabled = settings.gpsTrackingEnabled,
            nfcScanBeepEnabled = settings.nfcScanBeepEnabled,
            nfcGpsSecureScanMode = settings.nfcGpsSecureScanMode,
            patrolDayType = patrolDayType,
            schedulerEnabled = settings.schedulerEnabled,
            autoFullscreenMap = settings.autoFullscreenMap,
            reminderMinutes = normalizedReminderMinutes(settings.alarmBeforeMinutes),
            alarmBeepEnabled = settings.alarmBeepEnabled,
            activeScheduleStartMinuteOfDay = activeSchedule?.effectiveStartMinuteOfDay(),
            gpsTrackPointCount = 0,
            gpsDistanceLabel = "0 m",
            latestGpsLatitude = latestGpsSample?.latitude,
            latestGpsLongitude = latestGpsSample?.longitude,
            latestGpsAccuracyMeters = latestGpsSample?.accuracyMeters,
            gpsTrackPoints = emptyList(),
            floorMaps = floorMaps.map { it.toFloorMapUiModel() },
            floorMapPoints = floorMapPoints.map { it.toFloorMapPointUiModel() },
            incidentMarkers = issueReports
                .filter { hasStandaloneIncidentMapMarker(it.issue) }
                .mapNotNull { report ->
                    val latitude = report.gpsLatitude
                    val longitude = report.gpsLongitude
                    // Reports without coordinates, or with NaN or infinite values, get no map
                    // marker.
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
            issueReportContexts = settings.issueReportContexts.toPresetMap(emptyMap()),
            issueUrgencyActions = settings.issueUrgencyActions.toPresetMap(defaultUrgencyActions()),
            incidentPolicyJson = settings.incidentPolicyJson
        )
    }

    /**
     * In the Idle state this shows the latest session's summary if there is one, which covers a
     * latest session that has no end time yet.
     */
    private fun defaultStatusMessage(runState: PatrolRunState, latestSession: PatrolSessionEntity?): String = when (runState) {
        PatrolRunState.Idle -> latestSession?.summaryLabel() ?: "Ready to start the next patrol."
        is PatrolRunState.Active -> "Patrol is currently active."
        is PatrolRunState.Finished -> runState.summary
    }

    private fun List<ScheduleCheckpointProgress>.toUiModels(): List<CheckpointUiModel> {
        // The next checkpoint is the first unscanned one in list order, so the list must already
        // be sorted by the required order.
        val nextCheckpointId = firstOrNull { !it.isScanned }?.checkpointId
        // The floor reference is the last scanned checkpoint in the list; if its floor is not a
        // plain integer, no floor hint is shown.
        val previousFloor = asReversed().firstOrNull { it.isScanned }?.floorNumber?.toIntOrNull()

        return map { checkpoint ->
            checkpoint.toUiModel(
                floorHintLabel = checkpoint.takeIf {
                    // Only the next checkpoint gets a floor hint; every other checkpoint gets
                    // null.
                    nextCheckpointId != null && it.checkpointId == nextCheckpointId
                }?.toFloorHintLabel(previousFloor)
            )
        }
    }

    private fun ScheduleCheckpointProgress.toUiModel(
        floorHintLabel: String?
    ) = CheckpointUiModel(
        checkpointId = checkpointId,
        name = name,
        locationLabel = locationLabel,
        placementLabel = when (placementType) {
            // The floor suffix appears only for a non-blank floor, e.g. "Indoor (Floor 3)"; a
            // blank or null floor gives plain "Indoor".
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
     * Gives a relative floor hint, or null when the checkpoint is outdoor, its floor is not
     * numeric, nothing is scanned yet, or the floor is unchanged.
     */
    private fun ScheduleCheckpointProgress.toFloorHintLabel(previousFloor: Int?): String? {
        if (placementType != NfcPlacementType.INDOOR) return null
        val nextFloor = floorNumber?.toIntOrNull() ?: return null
        val baseFloor = previousFloor ?: return null
        // For example, last scanned floor 2 and next floor 5 give 3, shown as "3 floors up"; floor
        // 4 then floor 3 gives -1, "One floor down".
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
     * This when covers every status with no else branch, so adding a status requires adding a
     * label here.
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

}
