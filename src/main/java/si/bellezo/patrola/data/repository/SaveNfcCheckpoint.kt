package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.first

import si.bellezo.patrola.data.local.AppUserRole
import si.bellezo.patrola.data.local.CheckpointEntity
import si.bellezo.patrola.data.local.NfcPlacementType

/**
 * Saves a new patrol checkpoint, reactivating a deleted checkpoint with the same tag when one
 * exists, and syncs the active schedules to the ordered checkpoint list.
 *
 * @param checkpoint NFC checkpoint data including terms, scanner coordinates and corrected position.
 * @return true when the checkpoint was saved; false when validation fails, the limit is reached
 * or the tag is already in use.
 */
suspend fun PatrolRepository.saveNfcCheckpoint(checkpoint: NewCheckpoint): Boolean {
    val uid = checkpoint.tagUid.normalizedPhysicalNfcUid() ?: return false
    val requestedName = checkpoint.name.trim()
    val requestedLocation = checkpoint.locationLabel.trim()
    // Without stored settings, the defaults supply the checkpoint limit and mode flags.
    val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
    // Checked after trimming, so whitespace-only names or locations are rejected.
    if (uid.isBlank() || requestedName.isBlank() || requestedLocation.isBlank()) return false
    if (checkpoint.placementType == NfcPlacementType.INDOOR && !isValidIndoorFloor(checkpoint.floorNumber)) return false

    // Reject first when the active checkpoint limit is reached; only then check for duplicate UIDs.
    if (checkpointDao.getActiveCheckpointCount() >= settings.nfcLimit) return false
    // An active checkpoint with this UID blocks saving; an inactive one is reused below instead.
    if (checkpointDao.getActiveCheckpointByTagUid(uid) != null) return false
    // With sharing disabled, a tag already bound to a user cannot also become a checkpoint.
    if (!settings.nfcUserTagSharingEnabled) {
        val existingUserWithSameTag = appUserDao.getUserByNfcTagUid(uid)
        if (existingUserWithSameTag != null) return false
    }

    val assignedUserId = checkpoint.assignedUserId
    if (assignedUserId != null) {
        val assignedUser = appUserDao.getUserById(assignedUserId)
        // A missing user also fails here, because a null role never equals USER; only accounts
        // with the USER role can be assigned.
        if (assignedUser?.role != AppUserRole.USER) return false
    }

    val now = System.currentTimeMillis()
    // A deleted checkpoint with the same tag is reused instead of inserting a new row.
    val reusableCheckpoint = checkpointDao.getAnyCheckpointByTagUid(uid)?.takeIf { !it.isActive }
    // Reusing the row keeps its id and original createdAt; isActive is set back to true.
    if (reusableCheckpoint == null) {
        checkpointDao.insertCheckpoint(
            CheckpointEntity(
                capturedGpsLatitude = checkpoint.gpsLatitude,
                capturedGpsLongitude = checkpoint.gpsLongitude,
                capturedGpsAccuracyMeters = checkpoint.gpsAccuracyMeters,
                tagUid = uid,
                name = requestedName,
                locationLabel = requestedLocation,
                placementType = checkpoint.placementType,
                floorNumber = if (checkpoint.placementType == NfcPlacementType.INDOOR) checkpoint.floorNumber.normalizedIndoorFloor() else null,
                description = checkpoint.description.cleanOptional(),
                assignedUserId = assignedUserId,
                gpsLatitude = checkpoint.gpsLatitude,
                gpsLongitude = checkpoint.gpsLongitude,
                gpsAccuracyMeters = checkpoint.gpsAccuracyMeters,
                positionCorrectedAtEpochMillis = null,
                broken = checkpoint.broken,
                syncStatus = if (settings.appMode == "Enterprise") "NOT_QUEUED" else "ACTIVE",
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now
            ).withDraftPosition(checkpoint.correctedPosition, now)
        )
    } else {
        checkpointDao.updateCheckpoint(
            reusableCheckpoint.copy(
                capturedGpsLatitude = checkpoint.gpsLatitude,
                capturedGpsLongitude = checkpoint.gpsLongitude,
                capturedGpsAccuracyMeters = checkpoint.gpsAccuracyMeters,
                tagUid = uid,
                name = requestedName,
                locationLabel = requestedLocation,
                placementType = checkpoint.placementType,
                floorNumber = if (checkpoint.placementType == NfcPlacementType.INDOOR) checkpoint.floorNumber.normalizedIndoorFloor() else null,
                description = checkpoint.description.cleanOptional(),
                assignedUserId = assignedUserId,
                gpsLatitude = checkpoint.gpsLatitude,
                gpsLongitude = checkpoint.gpsLongitude,
                gpsAccuracyMeters = checkpoint.gpsAccuracyMeters,
                positionCorrectedAtEpochMillis = null,
                broken = checkpoint.broken,
                syncStatus = if (settings.appMode == "Enterprise") "NOT_QUEUED" else "ACTIVE",
                isActive = true,
                updatedAtEpochMillis = now
            ).withDraftPosition(checkpoint.correctedPosition, now)
        )
    }
    // Ensures at least one schedule exists before the sync below.
    if (observePrimaryScheduleSnapshot(patrolScheduleDao) == null) {
        createDefaultSchedule(now)
    }
    // Takes one snapshot after the write above, so the new or reactivated checkpoint is part of
    // the ordered list.
    val orderedCheckpointIds = checkpointDao.observeOrderedCheckpointDetails().first().map { it.checkpointId }
    syncActiveSchedulesToCheckpointIds(orderedCheckpointIds, settings.nfcRequiredScanOrder, now)
    // Reached only after a successful save.
    markEnterpriseSyncPending(settings, "nfc_checkpoint_changed", now)
    return true
}
