package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.first
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.GuardDao
import si.bellezo.patrola.data.local.IssueReportDao
import si.bellezo.patrola.data.local.NfcScanDao
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolSessionEntity

class PatrolRepository(
    private val appUserDao: AppUserDao,
    private val guardDao: GuardDao,
    private val patrolScheduleDao: PatrolScheduleDao,
    private val nfcScanDao: NfcScanDao,
    private val issueReportDao: IssueReportDao,
    private val appSettingsDao: AppSettingsDao
) {
    // Builds the plain-text and HTML email report for a patrol session from its scans,
    // issue reports, schedule checkpoints, active users and guards, and the app settings.
    suspend fun buildReportEmailPayload(session: PatrolSessionEntity): ReportEmailPayload {
        val scans = nfcScanDao.getScansForSession(session.patrolSessionId)
        // Duplicate scans of one checkpoint collapse to a single entry, and the later one in the
        // returned list wins. So the scanned count is of distinct checkpoints, and out-of-order
        // status and times come from that kept scan.
        val scanByCheckpointId = scans.associateBy { it.checkpointId }
        val issues = issueReportDao.getIssueReportsForSession(session.patrolSessionId)
        // With no schedule this is empty, which prints the no-required-checkpoints line.
        val scheduleCheckpoints = session.scheduleId
            ?.let { patrolScheduleDao.getCheckpointDetailsForSchedule(it) }
            .orEmpty()
        // first() takes one snapshot of each flow, suspending until it emits, rather than keeping
        // the subscription open.
        val activeUsers = appUserDao.observeActiveUsers().first()
        val activeGuards = guardDao.observeActiveGuards().first()
        val patrolUserName = resolvePatrolUserName(session, activeUsers, activeGuards) ?: "Unassigned"
        val appSettings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Site name wins over company name. A blank value counts as unset.
        val organizationName = appSettings.siteName?.takeIf { it.isNotBlank() }
            ?: appSettings.companyName?.takeIf { it.isNotBlank() }
            ?: "Not set"
        val organizationAddress = formatLocationAddress(appSettings)
        val organizationCompanyUnit = appSettings.companyContact?.takeIf { it.isNotBlank() }
        // Counts checkpoints rather than raw scans. The report only states this figure and never
        // fails the session for it.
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
            appendLine("Out of order: $outOfOrderCheckpointCount (not enforced)")
            appendLine("All required checkpoints scanned: ${if (session.allRequiredCheckpointsScanned) "Yes" else "No"}")
            appendLine("Started within window: ${if (session.startedWithinWindow) "Yes" else "No"}")
            appendLine("Distance: ${session.totalDistanceMeters.toDistanceLabel()}")
            appendLine("Checkpoints:")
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

        return ReportEmailPayload(
            sessionId = session.patrolSessionId,
            subject = "Patrola report #${session.patrolSessionId}",
            body = report,
            htmlBody = report.toHtmlReportBody()
        )
    }
}
