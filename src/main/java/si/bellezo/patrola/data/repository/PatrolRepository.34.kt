package si.bellezo.patrola.data.repository

import androidx.room.withTransaction
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.AppUserRole
import si.bellezo.patrola.data.local.IssueReportDao
import si.bellezo.patrola.data.local.IssueReportEntity
import si.bellezo.patrola.data.local.PatrolSessionDao
import si.bellezo.patrola.data.local.PatrolaDatabase

class PatrolRepository(
	private val database: PatrolaDatabase,
	private val appUserDao: AppUserDao,
	private val patrolSessionDao: PatrolSessionDao,
	private val issueReportDao: IssueReportDao,
	private val appSettingsDao: AppSettingsDao
) {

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
		val cleanIssue = issue.trim()
		val cleanUrgency = urgency.trim()
		// Blank or whitespace-only issue or urgency returns false before anything is written, so
		// no report is stored and no sync runs.
		if (cleanIssue.isBlank() || cleanUrgency.isBlank()) return false
		val normalizedReportContext = cleanIssueReportContext(reportContext)

		val now = System.currentTimeMillis()
		val activeSession = patrolSessionDao.observeActiveSessionSnapshot()
		// A report made with no active session gets a null patrolSessionId. An occurredAt later
		// than now is clamped to now, e.g. now + 5000 is stored as now.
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
				occurredAtEpochMillis = occurredAtEpochMillis.coerceAtMost(now)
			)
		)
		syncEnterprisePatrolActivityIfConfigured()
		return true
	}

	suspend fun recordNfcScan(
		tagUid: String,
		currentLocationSample: GpsLocationSample? = null
	): NfcScanResult {
		// All writes for one scan commit together or not at all.
		return database.withTransaction {
			recordNfcScanInTransaction(tagUid, this, currentLocationSample)
		}
	}

	suspend fun loginUserByNfcTag(tagUid: String): LoginResult {
		val normalizedTagUid = tagUid.toNormalizedTagUid()

		val user = appUserDao.getUserByNfcTagUid(normalizedTagUid)
			?: return LoginResult.InvalidCredentials

		// An unknown tag, a non-USER role and a blocked resume all give the same
		// InvalidCredentials result.
		if (user.role != AppUserRole.USER || !canResumePatrolAs(user.appUserId)) {
			return LoginResult.InvalidCredentials
		}

		return LoginResult.Success(user)
	}

}
