package si.bellezo.patrola.data.repository

import androidx.room.withTransaction
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.AppUserRole
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.local.PatrolaDatabase

class PatrolRepository(
    private val database: PatrolaDatabase,
    private val appUserDao: AppUserDao,
    private val checkpointDao: CheckpointDao,
    private val appSettingsDao: AppSettingsDao
) {
    // ─────────────────────────────────────────────────────────────────────────
    // Checkpoints
    // ─────────────────────────────────────────────────────────────────────────

    suspend fun updateCheckpoint(checkpoint: CheckpointUpdate): Boolean {
        // One transaction, so the tag and user uniqueness checks and the write all see the same
        // rows.
        return database.withTransaction {
        val existing = checkpointDao.getCheckpointById(checkpoint.checkpointId) ?: return@withTransaction false
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        // In Enterprise mode, a checkpoint confirmed on the web can no longer be edited here.
        if (settings.appMode == "Enterprise" && existing.confirmedOnWeb) {
            return@withTransaction false
        }
        val tagUid = normalizedPhysicalNfcUid(checkpoint.tagUid) ?: return@withTransaction false
        val name = checkpoint.name.trim()
        val locationLabel = checkpoint.locationLabel.trim()
        if (tagUid.isBlank() || name.isBlank() || locationLabel.isBlank()) return@withTransaction false
        if (checkpoint.placementType == NfcPlacementType.INDOOR && !isValidIndoorFloor(checkpoint.floorNumber)) return@withTransaction false
        // Only indoor checkpoints keep a floor, so switching to outdoor clears it.
        val normalizedFloorNumber = if (checkpoint.placementType == NfcPlacementType.INDOOR) {
            normalizedIndoorFloor(checkpoint.floorNumber)
        } else {
            null
        }
        val activeTag = checkpointDao.getActiveCheckpointByTagUid(tagUid)
        // The tag may already belong to this same checkpoint, but not to another active one.
        if (activeTag != null && activeTag.checkpointId != checkpoint.checkpointId) return@withTransaction false
        // With sharing off, a tag held by any user blocks the checkpoint.
        if (!settings.nfcUserTagSharingEnabled) {
            val userWithTag = appUserDao.getUserByNfcTagUid(tagUid)
            if (userWithTag != null) return@withTransaction false
        }
        // A null assignedUserId skips this check. An unknown id or a non-USER role rejects the
        // update.
        checkpoint.assignedUserId?.let { userId ->
            val assignedUser = appUserDao.getUserById(userId)
            if (assignedUser?.role != AppUserRole.USER) return@withTransaction false
        }
        val now = System.currentTimeMillis()
        val gpsChanged = checkpoint.gpsLatitude != existing.gpsLatitude ||
            checkpoint.gpsLongitude != existing.gpsLongitude ||
            checkpoint.gpsAccuracyMeters != existing.gpsAccuracyMeters
        // If nothing changed, return true without writing. A mandatory checkpoint always falls
        // through, because the update clears mandatory.
        if (
            !gpsChanged &&
            checkpoint.correctedPosition == null &&
            existing.tagUid == tagUid &&
            existing.name == name &&
            existing.locationLabel == locationLabel &&
            existing.placementType == checkpoint.placementType &&
            existing.floorNumber == normalizedFloorNumber &&
            existing.description == cleanOptional(checkpoint.description) &&
            existing.assignedUserId == checkpoint.assignedUserId &&
            existing.broken == checkpoint.broken &&
            !existing.mandatory
        ) {
            return@withTransaction true
        }
        // Captured GPS and the correction time reset only when coordinates change. In Enterprise
        // mode syncStatus goes back to NOT_QUEUED.
        val entity = existing.copy(
            capturedGpsLatitude = if (gpsChanged) checkpoint.gpsLatitude else existing.capturedGpsLatitude,
            capturedGpsLongitude = if (gpsChanged) checkpoint.gpsLongitude else existing.capturedGpsLongitude,
            capturedGpsAccuracyMeters = if (gpsChanged) checkpoint.gpsAccuracyMeters else existing.capturedGpsAccuracyMeters,
            positionCorrectedAtEpochMillis = if (gpsChanged) null else existing.positionCorrectedAtEpochMillis,
            name = name,
            tagUid = tagUid,
            locationLabel = locationLabel,
            placementType = checkpoint.placementType,
            floorNumber = if (checkpoint.placementType == NfcPlacementType.INDOOR) {
                normalizedIndoorFloor(checkpoint.floorNumber)
            } else {
                null
            },
            description = cleanOptional(checkpoint.description),
            assignedUserId = checkpoint.assignedUserId,
            gpsLatitude = checkpoint.gpsLatitude,
            gpsLongitude = checkpoint.gpsLongitude,
            gpsAccuracyMeters = checkpoint.gpsAccuracyMeters,
            mandatory = false,
            broken = checkpoint.broken,
            syncStatus = if (settings.appMode == "Enterprise") "NOT_QUEUED" else existing.syncStatus,
            updatedAtEpochMillis = now,
        ).withDraftPosition(checkpoint.correctedPosition, now)
        checkpointDao.updateCheckpoint(entity)
        // Enterprise sync is flagged only after a real write, never on the unchanged path.
        markEnterpriseSyncPending(settings, "nfc_checkpoint_changed", now)
        true
        }
    }

    /**
     * Runs outside a transaction, so the answer can be stale. updateCheckpoint repeats these
     * checks before writing.
     */
    suspend fun isNfcTagAvailableForCheckpoint(tagUid: String, currentCheckpointId: Long? = null): Boolean {
        val normalizedTag = normalizedPhysicalNfcUid(tagUid) ?: return false
        val existingTag = checkpointDao.getActiveCheckpointByTagUid(normalizedTag)
        val existingUserTag = appUserDao.getUserByNfcTagUid(normalizedTag)
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        return normalizedTag.isNotBlank() &&
            (settings.nfcUserTagSharingEnabled || existingUserTag == null) &&
            (existingTag == null || existingTag.checkpointId == currentCheckpointId)
    }

}
