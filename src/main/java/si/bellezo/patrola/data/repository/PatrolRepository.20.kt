package si.bellezo.patrola.data.repository

import android.content.Context
import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.PatrolaDatabase

class PatrolRepository(
    private val database: PatrolaDatabase,
    private val checkpointDao: CheckpointDao,
    private val appSettingsDao: AppSettingsDao
) {
    // Sends the active checkpoints of the pending NFC revision to the enterprise server and,
    // once the server accepts them, marks the unchanged ones as queued and acknowledges the revision.
    suspend fun uploadAllLocalNfcPairingScansForEnterprise(): Int = nfcUploadMutex.withLock {
        val settings = appSettingsDao.getSettings() ?: return 0
        if (settings.appMode != "Enterprise" || !settings.enterpriseNfcSyncAble) return 0
        val apiBaseUrl = settings.enterpriseSyncApiBaseUrl.cleanOptional() ?: return 0
        val token = settings.enterpriseSyncToken.cleanOptional() ?: return 0
        val snapshotPreferences = database.applicationContext.getSharedPreferences("nfc-snapshot-format", Context.MODE_PRIVATE)
        val snapshotKey = "${settings.enterpriseCompanyId}:${settings.enterpriseLocationId}"
        // The pending entry and the active list are read in one transaction so they describe the
        // same state.
        val (pending, checkpoints) = database.withTransaction {
            val active = checkpointDao.observeOrderedCheckpointDetails()
                .first()
                .mapNotNull { checkpointDao.getCheckpointById(it.checkpointId)?.takeIf { checkpoint -> checkpoint.isActive } }
            // Queues a first revision for this company:location key when nothing is pending and
            // the full snapshot has not been sent yet; the flag is set after acknowledgement.
            if (
                database.syncOutboxDao().pendingNfc() == null &&
                active.isNotEmpty() &&
                snapshotPreferences.getInt(snapshotKey, 0) < 1
            ) {
                database.syncOutboxDao().queueNfc(UUID.randomUUID().toString())
            }
            val pendingEntry = database.syncOutboxDao().pendingNfc() ?: return@withTransaction null
            pendingEntry to active
        } ?: return 0

        val root = JSONObject()
            .put("revision", pending.revision)
            .put("checkpoints", JSONArray().apply {
                checkpoints.forEach { checkpoint ->
                    put(
                        JSONObject()
                            .put("tagUid", checkpoint.tagUid)
                            .put("name", checkpoint.name)
                            .put("location", settings.siteName ?: checkpoint.locationLabel)
                            .put("placementType", checkpoint.placementType.name)
                            .put("floorNumber", checkpoint.floorNumber?.toIntOrNull() ?: 0)
                            .put("description", checkpoint.description)
                            .put("gpsLatitude", checkpoint.gpsLatitude)
                            .put("gpsLongitude", checkpoint.gpsLongitude)
                            .put("gpsAccuracyMeters", checkpoint.gpsAccuracyMeters)
                            .put("capturedGpsLatitude", checkpoint.capturedGpsLatitude)
                            .put("capturedGpsLongitude", checkpoint.capturedGpsLongitude)
                            .put("capturedGpsAccuracyMeters", checkpoint.capturedGpsAccuracyMeters)
                            .put("damageProposed", checkpoint.damageProposed)
                            .put("missingProposed", checkpoint.missingProposed)
                            .put("replacesTagUid", checkpoint.replacesTagUid)
                            .put("changed", checkpoint.syncStatus == "NOT_QUEUED")
                            .put("updatedAt", toIsoInstant(checkpoint.updatedAtEpochMillis))
                    )
                }
            })
        val endpoint = apiBaseUrl.toSyncEndpoint("/api/mobile/nfc-checkpoints") ?: return 0
        val response = JSONObject(
            httpPostJson(
                endpoint,
                root.toString(),
                mapOf("X-Patrola-Device-Token" to token)
            )
        )
        // Status, revision and count must all match what was sent; otherwise this throws and the
        // pending revision stays queued for a retry.
        if (
            response.optString("status") != "accepted" ||
            response.optString("revision") != pending.revision ||
            response.optInt("checkpointCount", -1) != checkpoints.size
        ) {
            error("Server did not acknowledge NFC changes.")
        }
        database.withTransaction {
            val currentSettings = appSettingsDao.getSettings()
            // If the token changed while the request was in flight, the reply belongs to the old
            // credentials, so nothing is marked or acknowledged.
            if (currentSettings?.enterpriseSyncToken != token) {
                return@withTransaction
            }
            for (checkpoint in checkpoints.filter { it.syncStatus == "NOT_QUEUED" }) {
                val current = checkpointDao.getCheckpointById(checkpoint.checkpointId)
                // A row edited after the snapshot no longer equals it and stays NOT_QUEUED, so the
                // next upload sends it again.
                if (current == checkpoint) {
                    checkpointDao.updateCheckpointSyncStatus(checkpoint.checkpointId, "QUEUED", checkpoint.updatedAtEpochMillis)
                }
            }
            database.syncOutboxDao().acknowledge(
                "nfc",
                PENDING_WITHOUT_QUEUE,
                pending.revision
            )
            snapshotPreferences.edit().putInt(snapshotKey, 1).apply()
            // A revision queued during the upload keeps the pending flag set.
            if (database.syncOutboxDao().pendingNfc() == null) {
                clearEnterpriseNfcSyncPending()
            }
        }
        // Counts every checkpoint sent, including unchanged ones.
        checkpoints.size
    }

    companion object {
        private const val PENDING_WITHOUT_QUEUE = 0L
        /**
         * Held in the companion object so every repository instance shares one lock and only one
         * NFC upload runs at a time in the process.
         */
        private val nfcUploadMutex = Mutex()
    }

}
