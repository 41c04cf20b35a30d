package si.bellezo.patrola.data.repository

import androidx.room.withTransaction
import kotlinx.coroutines.flow.first
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolaDatabase

class PatrolRepository(
    private val database: PatrolaDatabase,
    private val checkpointDao: CheckpointDao,
    private val patrolScheduleDao: PatrolScheduleDao,
    private val appSettingsDao: AppSettingsDao
) {
    /**
     * Runs in one transaction so the tag-availability check and the update cannot interleave with
     * another write. Returns false without writing for a missing or inactive checkpoint, an
     * unparseable UID, the same tag, or a tag already in use.
     */
    suspend fun replaceDamagedCheckpoint(checkpointId: Long, tagUid: String): Boolean = database.withTransaction {
        val checkpoint = checkpointDao.getCheckpointById(checkpointId) ?: return@withTransaction false
        if (!checkpoint.isActive) return@withTransaction false
        val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
        val normalizedTag = tagUid.normalizedPhysicalNfcUid() ?: return@withTransaction false
        if (normalizedTag == checkpoint.tagUid) return@withTransaction false
        if (!isNfcTagAvailableForCheckpoint(normalizedTag)) return@withTransaction false
        val now = System.currentTimeMillis()
        // replacesTagUid is set only on the first replacement, so after several swaps it still
        // holds the tag the checkpoint started with.
        checkpointDao.updateCheckpoint(
            checkpoint.copy(
                tagUid = normalizedTag,
                replacesTagUid = checkpoint.replacesTagUid ?: checkpoint.tagUid,
                pendingEnterpriseSync = false,
                syncStatus = "NOT_QUEUED",
                confirmedOnWeb = false,
                reportedDamaged = false,
                updatedAtEpochMillis = now
            )
        )
        markEnterpriseSyncPending(settings, "nfc_checkpoint_replaced", now)
        true
    }

    suspend fun moveCheckpointOrder(checkpointId: Long, direction: Int) {
        val currentList = checkpointDao.observeOrderedCheckpointDetails().first()
        val index = currentList.indexOfFirst { it.checkpointId == checkpointId }
        // An unknown id gives -1 plus direction. The move below re-reads the list and ignores ids
        // and targets that are not in range.
        moveCheckpointToIndex(checkpointId, index + direction)
    }

    suspend fun moveCheckpointToIndex(checkpointId: Long, targetIndex: Int) = database.withTransaction {
        val currentList = checkpointDao.observeOrderedCheckpointDetails().first()
        val currentIndex = currentList.indexOfFirst { it.checkpointId == checkpointId }
        
        // Does nothing when the id is missing, the target is outside the list, or the position
        // would not change.
        if (currentIndex in currentList.indices && targetIndex in currentList.indices && currentIndex != targetIndex) {
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            // In Enterprise mode a checkpoint confirmed on the web keeps its position
            val lockedOnWeb = settings.appMode == "Enterprise" && currentList[currentIndex].confirmedOnWeb
            
            if (!lockedOnWeb) {
                val mutableList = currentList.toMutableList()
                val item = mutableList.removeAt(currentIndex)
                mutableList.add(targetIndex, item)
                
                // A schedule must exist before the new order can be written into it.
                if (observePrimaryScheduleSnapshot(patrolScheduleDao) == null) {
                    createDefaultSchedule(System.currentTimeMillis())
                }
                
                val newIds = mutableList.map { it.checkpointId }
                syncActiveSchedulesToCheckpointIds(newIds, settings.nfcRequiredScanOrder, System.currentTimeMillis())
                markEnterpriseSyncPending(settings, "nfc_checkpoint_order_changed")
            }
        }
    }

    // Floor maps are not supported; these calls always report failure
    suspend fun addFloorMap(floorMap: NewFloorMap): Boolean = false
    suspend fun deleteFloorMap(floorMapId: Long): Boolean = false
    suspend fun setFloorMapPoint(floorMapId: Long, checkpointId: Long, imageXFraction: Float, imageYFraction: Float): Boolean = false
}
