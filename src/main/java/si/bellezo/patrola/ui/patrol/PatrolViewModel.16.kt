package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import si.bellezo.patrola.data.local.IssueReportEntity
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity
import si.bellezo.patrola.data.local.PatrolSessionStatus
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.data.local.ReportScheduleCheckpointDetails
import si.bellezo.patrola.data.repository.AdminDashboard
import si.bellezo.patrola.data.repository.PatrolRepository
import si.bellezo.patrola.data.repository.randomPatrolStartMinute

class PatrolViewModel(
    private val repository: PatrolRepository
) : ViewModel() {

    /**
     * A session still running or not yet started counts as no last patrol; every other
     * non-completed status reads as Incomplete.
     */
    private fun PatrolSessionStatus?.toLastPatrolLabel(): String = when (this) {
        PatrolSessionStatus.COMPLETED -> "Completed"
        PatrolSessionStatus.ACTIVE, PatrolSessionStatus.SCHEDULED, null -> "None"
        else -> "Incomplete"
    }

    private fun AdminDashboard.toReportText(session: PatrolSessionEntity?): String {
        if (session == null) return "No patrol report is available yet."
        val endedAt = session.endedAtEpochMillis?.toDateTimeLabel() ?: "Still active"
        // Keying by checkpoint keeps only the last scan per checkpoint, so repeat scans are
        // counted once in the scanned and out-of-order totals below.
        val scans = reportScansBySessionId[session.patrolSessionId].orEmpty()
            .associateBy { it.checkpointId }
        // A session without a schedule has no required checkpoints and gets the placeholder line.
        val requiredCheckpoints = session.scheduleId?.let { reportCheckpointsByScheduleId[it] }.orEmpty()
        val issues = reportIssuesBySessionId[session.patrolSessionId].orEmpty()
        // Blank names fall through like missing ones: site, then company, then "Not set".
        val siteName = settings.siteName?.takeIf { it.isNotBlank() }
            ?: settings.companyName?.takeIf { it.isNotBlank() }
            ?: "Not set"
        val siteAddress = formatLocationAddress(settings)
        val contactPerson = settings.companyContact?.takeIf { it.isNotBlank() }
        // Every line ends with a newline, and the trim drops the final one.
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
                // Lines follow the required-checkpoint list, so scans of checkpoints not on it add
                // to the scanned count but get no line here.
                requiredCheckpoints.forEach { checkpoint ->
                    val scanned = scans[checkpoint.checkpointId]
                    appendLine(checkpoint.toReportLine(scanned?.scannedAtEpochMillis))
                }
            }
            session.validationNotes?.takeIf { it.isNotBlank() }?.let { appendLine("Notes: $it") }
            appendIssueReports(issues)
        }.trim()
    }

    private fun ReportScheduleCheckpointDetails.toReportLine(scannedAtEpochMillis: Long?): String {
        val scannedText = scannedAtEpochMillis
            ?.let { "Scanned at ${it.toDateTimeLabel()}" }
            ?: "WARNING: not scanned"
        return "#$requiredOrder $name ($locationLabel): $scannedText"
    }

    private fun StringBuilder.appendIssueReports(issues: List<IssueReportEntity>) {
        appendLine("Issue reports:")
        if (issues.isEmpty()) {
            appendLine("No issue reports submitted.")
        } else {
            issues.forEach { report ->
                val notes = report.notes?.takeIf { it.isNotBlank() }?.let { " - $it" }.orEmpty()
                val action = report.actionToBeTaken?.takeIf { it.isNotBlank() }?.let { " - Action: $it" }.orEmpty()
                // Coordinates are shown only when both are present, with six decimals in the
                // default locale's number format.
                val gps = if (report.gpsLatitude != null && report.gpsLongitude != null) {
                    " - GPS %.6f, %.6f".format(report.gpsLatitude, report.gpsLongitude)
                } else {
                    ""
                }
                val context = " - ${report.reportContext.toIssueReportContextLabel()}"
                val actionTaken = " - Action taken: ${if (report.actionTakenConfirmed) "Yes" else "No"}"
                appendLine(
                    "${report.createdAtEpochMillis.toDateTimeLabel()} - ${report.issue} (${report.urgency})$context$gps$notes$action$actionTaken",
                )
            }
        }
    }

    /**
     * Matching is case-insensitive; any other value, including blank, reads as outside patrol.
     */
    private fun String.toIssueReportContextLabel(): String = when (uppercase(Locale.ROOT)) {
        "ON_PATROL" -> "During patrol"
        else -> "Outside patrol"
    }

    private fun PatrolScheduleEntity.toWindowLabel(): String {
        return "${startMinuteOfDay.toClockLabel()} - ${endMinuteOfDay.toClockLabel()}"
    }

    // Start minute for today's date, as chosen by the repository's randomization.
    private fun PatrolScheduleEntity.effectiveStartMinuteOfDay(): Int =
        randomPatrolStartMinute(this, Instant.now().atZone(ZoneId.systemDefault()).toLocalDate())

    // Minute of day to "HH:mm", wrapping hours past midnight.
    private fun Int.toClockLabel(): String {
        // Minutes past one day wrap, e.g. 1500 gives 25 % 24 = 1 hour, 0 minutes, so "01:00".
        val hour = (this / 60) % 24
        val minute = this % 60
        return "%02d:%02d".format(hour, minute)
    }

    /**
     * Uses the device time zone and default locale, so month names and times follow the phone's
     * settings.
     */
    private fun Long.toDateTimeLabel(): String {
        return Instant.ofEpochMilli(this)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm"))
    }

    /**
     * At 1000 m and above the value switches to kilometres, e.g. 1234.0 gives "1.23 km" and 850.4
     * gives "850 m".
     */
    private fun Double.toDistanceLabel(): String {
        return if (this >= 1000.0) {
            "%.2f km".format(this / 1000.0)
        } else {
            "%.0f m".format(this)
        }
    }

    class Factory(
        private val database: PatrolaDatabase
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Also matches a request for a supertype of PatrolViewModel; this check is what makes
            // the unchecked cast hold.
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
            // Any other ViewModel class cannot be built by this factory.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }

}
