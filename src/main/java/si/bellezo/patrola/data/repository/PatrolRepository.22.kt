package si.bellezo.patrola.data.repository

import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import si.bellezo.patrola.data.local.PatrolaDatabase

class PatrolRepository(context: Context) {
    private val database = PatrolaDatabase.getInstance(context.applicationContext)
    private val patrolSessionDao = database.patrolSessionDao()
    private val nfcScanDao = database.nfcScanDao()
    private val issueReportDao = database.issueReportDao()
    private val appSettingsDao = database.appSettingsDao()
    private val loginLogDao = database.loginLogDao()


    private companion object {
        // The mutex lives in the companion object, so it is shared by every repository instance.
        // Two uploads never overlap, and the same pending batch is not posted twice at once.
        val uploadMutex = Mutex()
    }

    // Gathers pending outbox records, builds the JSON payload, posts it to the server,
    // checks the acknowledgement and settles the uploaded batch in one transaction.
    suspend fun uploadEnterprisePatrolActivity(
        syncApiBaseUrl: String,
        syncToken: String
    ): EnterprisePatrolActivityUploadResult? = uploadMutex.withLock {
        val settings = appSettingsDao.getSettings()
        // This is checked again inside the lock. If the caller's token no longer matches the
        // stored one, or the app has left Enterprise mode, it throws before anything is read or
        // sent.
        check(
            settings?.enterpriseSyncToken == syncToken &&
                settings.appMode == "Enterprise"
        ) { "Enrollment changed; upload cancelled." }
        val endpoint = toSyncEndpoint(syncApiBaseUrl, "/api/mobile/patrol-activity") ?: return@withLock null
        val pending = database.syncOutboxDao().pending()
        // A null result means nothing was attempted: either there is no endpoint or the outbox is
        // empty. Failures throw instead.
        if (pending.isEmpty()) return@withLock null
        val issueReports = issueReportDao.getReportsByIds(pending.filter { it.kind == "issue" }.map { it.recordId })
        val pendingSessionIds = pending.filter { it.kind == "session" }.map { it.recordId }
        val reportSessionIds = issueReports.mapNotNull { it.patrolSessionId }
        // Sessions referenced by pending issue reports are sent too, even if the session itself is
        // not pending. distinct() keeps each session to one patrolRuns entry, so patrolRuns can
        // exceed the pending session count.
        val patrolSessions = patrolSessionDao.getSessionsByIds((pendingSessionIds + reportSessionIds).distinct())
        val attendanceEvents = loginLogDao.getLogsByIds(pending.filter { it.kind == "attendance" }.map { it.recordId })
        // This counts every report stored for the session, not only the reports in this batch.
        val eventReportCounts = patrolSessions.associate { it.patrolSessionId to issueReportDao.getIssueReportsForSession(it.patrolSessionId).size }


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
        // A response that is not JSON throws here, before anything is marked synced.
        val response = JSONObject(responseBody)
        check(response.optString("status") == "accepted") { "Server did not acknowledge activity upload." }
        val counts = response.optJSONObject("counts") ?: error("Missing server acknowledgement counts.")
        // Each acknowledged count must equal what was sent. A missing key yields -1, which never
        // equals a list size. On a mismatch it throws, and the outbox rows stay pending for the
        // next attempt.
        check(
            counts.optInt("patrolRuns", -1) == patrolSessions.size &&
                counts.optInt("issueReports", -1) == issueReports.size &&
                counts.optInt("attendanceEvents", -1) == attendanceEvents.size
        ) { "Server did not acknowledge all records; retaining the upload batch." }
        // Only the rows read into pending are settled, inside one transaction. Rows queued after
        // that read stay pending for a later upload.
        database.withTransaction { database.markBatchSynced(pending, this@PatrolRepository) }
        EnterprisePatrolActivityUploadResult(
            status = response.optString("status", "accepted"),
            patrolRuns = counts.optInt("patrolRuns"),
            checkpointScans = counts.optInt("checkpointScans"),
            issueReports = counts.optInt("issueReports"),
            attendanceEvents = counts.optInt("attendanceEvents"),
            reportSubmissions = counts.optInt("reportSubmissions"),
            message = responseBody
        )
    }
}
