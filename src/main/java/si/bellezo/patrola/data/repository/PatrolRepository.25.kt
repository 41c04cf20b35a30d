package si.bellezo.patrola.data.repository

import androidx.room.withTransaction
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.PatrolaDatabase

class PatrolRepository(
    private val database: PatrolaDatabase,
    private val checkpointDao: CheckpointDao,
    private val appSettingsDao: AppSettingsDao
) {
    // Binds a scanned NFC tag (and optionally a fresh GPS fix) to an active checkpoint,
    // all within one database transaction.
    suspend fun assignCheckpointNfcTag(
        checkpointId: Long,
        tagUid: String,
        gpsSample: GpsLocationSample?,
        scanLocationLabel: String?
    ): Boolean {
        return database.withTransaction {
            val checkpoint = checkpointDao.getCheckpointById(checkpointId) ?: return@withTransaction false
            if (!checkpoint.isActive) return@withTransaction false

            // With no stored settings row, the defaults apply.
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            // In Enterprise mode, a checkpoint already confirmed on the web cannot be rebound to a
            // tag from the phone.
            if (settings.appMode == "Enterprise" && checkpoint.confirmedOnWeb) {
                return@withTransaction false
            }

            // A UID that does not normalize is rejected before the availability check.
            val normalizedTagUid = normalizedPhysicalNfcUid(tagUid) ?: return@withTransaction false
            if (!isNfcTagAvailableForCheckpoint(normalizedTagUid, checkpointId)) return@withTransaction false

            // Nothing changes: same tag, no new GPS fix and the same label.
            if (
                checkpoint.tagUid == normalizedTagUid &&
                gpsSample == null &&
                (scanLocationLabel.cleanOptional() ?: checkpoint.locationLabel) == checkpoint.locationLabel
            ) {
                // Returns true without writing, so updatedAtEpochMillis and the sync state stay
                // untouched.
                return@withTransaction true
            }

            val now = System.currentTimeMillis()
            // A new GPS fix overwrites both the captured and the current coordinates and clears
            // positionCorrectedAtEpochMillis. Without a fix, the old values are kept.
            checkpointDao.updateCheckpoint(
                checkpoint.copy(
                    capturedGpsLatitude = gpsSample?.latitude ?: checkpoint.capturedGpsLatitude,
                    capturedGpsLongitude = gpsSample?.longitude ?: checkpoint.capturedGpsLongitude,
                    capturedGpsAccuracyMeters = gpsSample?.accuracyMeters ?: checkpoint.capturedGpsAccuracyMeters,
                    positionCorrectedAtEpochMillis = if (gpsSample == null) checkpoint.positionCorrectedAtEpochMillis else null,
                    tagUid = normalizedTagUid,
                    locationLabel = scanLocationLabel.cleanOptional() ?: checkpoint.locationLabel,
                    gpsLatitude = gpsSample?.latitude ?: checkpoint.gpsLatitude,
                    gpsLongitude = gpsSample?.longitude ?: checkpoint.gpsLongitude,
                    gpsAccuracyMeters = gpsSample?.accuracyMeters ?: checkpoint.gpsAccuracyMeters,
                    syncStatus = if (settings.appMode == "Enterprise") {
                        "NOT_QUEUED"
                    } else {
                        checkpoint.syncStatus
                    },
                    updatedAtEpochMillis = now
                )
            )
            // This runs inside the same transaction, so the pending sync mark and the checkpoint
            // update are rolled back together.
            if (settings.appMode == "Enterprise") {
                markEnterpriseSyncPending(settings, "nfc_checkpoint_phone_scan", now)
            }
            true
        }
    }

}
