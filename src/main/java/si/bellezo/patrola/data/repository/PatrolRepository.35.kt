package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.first
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.GpsTrackPointDao
import si.bellezo.patrola.data.local.GpsTrackPointEntity
import si.bellezo.patrola.data.local.NfcScanEntity
import si.bellezo.patrola.data.local.PatrolSessionDao
import si.bellezo.patrola.data.local.ScheduleCheckpointDetails

class PatrolRepository(
    private val checkpointDao: CheckpointDao,
    private val appUserDao: AppUserDao,
    private val patrolSessionDao: PatrolSessionDao,
    private val gpsTrackPointDao: GpsTrackPointDao,
    private val appSettingsDao: AppSettingsDao,
) {

    suspend fun canResumePatrolAs(userId: Long): Boolean {
        val settings = appSettingsDao.getSettings()
        // An unenrolled device blocks resuming before the active session is looked at.
        if (settings?.enterpriseSyncReason == "device_not_enrolled") {
            return false
        }

        val activeSnapshot = observeActiveSessionSnapshot(patrolSessionDao) ?: return true
        // A session with no recorded starter can be resumed by any user.
        return activeSnapshot.startedByUserId == null || activeSnapshot.startedByUserId == userId
    }

    suspend fun isNfcTagAvailableForUser(tagUid: String, currentUserId: Long? = null): Boolean {
        val normalizedTag = tagUid.toNormalizedTagUid()
        val existingUser = appUserDao.getUserByNfcTagUid(normalizedTag)
        val existingCheckpoint = checkpointDao.getActiveCheckpointByTagUid(normalizedTag)
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // A blank tag, the shared login tag, or a tag on an active checkpoint while user tag
        // sharing is off is refused even if no user owns it.
        if (normalizedTag.isBlank() ||
            (!settings.nfcUserTagSharingEnabled && existingCheckpoint != null) ||
            cleanOptional(settings.sharedUserLoginNfcTagUid) == normalizedTag
        ) {
            return false
        }
        // && binds tighter than ||, so the tag is free when no user holds it, or when the holder
        // is currentUserId; a null currentUserId never matches a holder.
        return existingUser == null || currentUserId != null && existingUser.appUserId == currentUserId
    }

    suspend fun recordGpsTrackPoint(sample: GpsLocationSample): GpsTrackResult {
        val session = observeActiveSessionSnapshot(patrolSessionDao) ?: return GpsTrackResult.NoActivePatrol
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // Samples less accurate than 40 m are rejected.
        sample.accuracyMeters?.let { accuracy ->
            if (accuracy > 40f) {
                // A sample without an accuracy value skips this check and is recorded.
                return GpsTrackResult.PoorAccuracy(
                    accuracyMeters = accuracy,
                    requiredAccuracyMeters = 40,
                )
            }
        }

        val previousTrackPoint = gpsTrackPointDao.getLatestPointForSession(session.patrolSessionId)
        // The first point of a session adds no distance.
        val distanceDeltaMeters = previousTrackPoint?.distanceTo(sample) ?: 0.0
        val totalDistanceMeters = session.totalDistanceMeters + distanceDeltaMeters
        gpsTrackPointDao.insertPoint(
            GpsTrackPointEntity(
                patrolSessionId = session.patrolSessionId,
                recordedAtEpochMillis = sample.recordedAtEpochMillis,
                latitude = sample.latitude,
                longitude = sample.longitude,
                accuracyMeters = sample.accuracyMeters,
                speedMetersPerSecond = sample.speedMetersPerSecond,
                provider = sample.provider,
            ),
        )
        // The new total builds on the snapshot read above, not a fresh read of the session.
        patrolSessionDao.updateSession(
            session.copy(
                totalDistanceMeters = totalDistanceMeters,
                lastActivityAtEpochMillis = sample.recordedAtEpochMillis,
            ),
        )

        // Counted after the insert, so the new point is included.
        val trackPointsCount = gpsTrackPointDao.observePointsForSession(session.patrolSessionId).first().size
        return GpsTrackResult.Recorded(
            capturedPoints = trackPointsCount,
            totalDistanceMeters = totalDistanceMeters,
        )
    }

    private fun List<ScheduleCheckpointDetails>.toProgress(
        scannedCheckpointIds: Set<Long>,
    ): List<ScheduleCheckpointProgress> {
        return map { checkpoint ->
            ScheduleCheckpointProgress(
                checkpointId = checkpoint.checkpointId,
                name = checkpoint.name,
                locationLabel = checkpoint.locationLabel,
                placementType = checkpoint.placementType,
                floorNumber = checkpoint.floorNumber,
                description = checkpoint.description,
                requiredOrder = checkpoint.requiredOrder,
                gpsLatitude = checkpoint.gpsLatitude,
                gpsLongitude = checkpoint.gpsLongitude,
                gpsAccuracyMeters = checkpoint.gpsAccuracyMeters,
                mandatory = checkpoint.mandatory,
                broken = checkpoint.broken,
                scanned = scannedCheckpointIds.contains(checkpoint.checkpointId),
            )
        }
    }

    private fun List<ScheduleCheckpointDetails>.toReportStatus(
        scans: List<NfcScanEntity>,
    ): List<ReportCheckpointStatus> {
        // associateBy keeps the last scan per checkpoint, so with duplicate scans the later list
        // entry decides the status.
        val scansByCheckpointId = scans.associateBy { it.checkpointId }

        return map { checkpoint ->
            val scan = scansByCheckpointId[checkpoint.checkpointId]
            ReportCheckpointStatus(
                checkpointId = checkpoint.checkpointId,
                name = checkpoint.name,
                locationLabel = checkpoint.locationLabel,
                description = checkpoint.description,
                requiredOrder = checkpoint.requiredOrder,
                mandatory = checkpoint.mandatory,
                scannedAtMillis = scan?.scannedAtEpochMillis,
                inExpectedOrder = scan?.matchedExpectedOrder ?: true,
            )
        }
    }
}
