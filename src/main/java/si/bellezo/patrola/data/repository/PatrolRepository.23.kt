package si.bellezo.patrola.data.repository

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.flow.first
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.HolidayCountryDao
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.sync.PatrolSyncScheduler

class PatrolRepository(
    private val database: PatrolaDatabase,
    internal val appSettingsDao: AppSettingsDao,
    private val holidayCountryDao: HolidayCountryDao
) {

    private suspend fun ensureDefaultSettings() {
        if (appSettingsDao.getSettings() == null) {
            appSettingsDao.upsertSettings(defaultAppSettings())
        }
        // Countries are seeded only when the list is empty, so an existing list is never
        // overwritten.
        if (holidayCountryDao.observeCountries().first().isEmpty()) {
            holidayCountryDao.upsertCountries(defaultEuropeanHolidayCountries())
        }
    }

    private suspend fun markEnterpriseSyncPending(
        settings: AppSettingsEntity,
        reason: String,
        updatedAtEpochMillis: Long = System.currentTimeMillis()
    ) {
        if (settings.appMode != "Enterprise") return
        // The outbox entry is queued only when NFC sync is enabled. The pending flag below is set
        // for any Enterprise reason.
        if (settings.enterpriseNfcSyncAble && reason.startsWith("nfc_checkpoint")) {
            database.syncOutboxDao().queueNfc(UUID.randomUUID().toString())
            PatrolSyncScheduler.enqueue(database.applicationContext)
        }
        appSettingsDao.upsertSettings(
            settings.copy(
                enterpriseSyncPendingProfile = true,
                enterpriseSyncReason = reason,
                updatedAtEpochMillis = updatedAtEpochMillis
            )
        )
    }

    private suspend fun clearEnterpriseNfcSyncPending() {
        val settings = appSettingsDao.getSettings() ?: return
        // Only a pending state set by an NFC checkpoint is cleared. Other pending reasons are left
        // in place.
        if (settings.appMode != "Enterprise" || settings.enterpriseSyncReason?.startsWith("nfc_checkpoint") != true) return
        appSettingsDao.upsertSettings(
            settings.copy(
                enterpriseSyncPendingProfile = false,
                enterpriseSyncReason = null,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        )
    }

    suspend fun addCheckpoint(checkpoint: NewCheckpoint): Boolean {
        // Every write below runs in one Room transaction, so an exception rolls back the cycle
        // count, the session count and the checkpoint row together. The result is always true;
        // failure surfaces as a thrown exception.
        return database.withTransaction {
            // With no stored row the defaults are used, and in Personal mode the upsert below then
            // persists them.
            val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
            if (settings.appMode == "Personal") {
                // The decrement never goes below zero: 3 becomes 2, and 0 stays 0.
                appSettingsDao.upsertSettings(
                    settings.copy(
                        verificationChecksRemainingInCycle =
                            (settings.verificationChecksRemainingInCycle - 1).coerceAtLeast(0)
                    )
                )
            }
            if (checkpoint.source == "nfc_tag" && settings.appMode == "Enterprise") {
                markEnterpriseSyncPending(settings, "nfc_checkpoint")
            }
            checkpoint.sessionId?.let { sessionId ->
                database.patrolSessionDao().getSession(sessionId)?.let { session ->
                    val updated = session.copy(checkpointCount = session.checkpointCount + 1)
                    database.patrolSessionDao().upsertSession(updated)
                    // A session that already has a pending live_session outbox entry is queued
                    // again, so the newest copy carries the updated checkpoint count.
                    if (database.syncOutboxDao().hasPendingOperation("live_session", session.id) || auditSyncEnabled(settings, canQueue = session.status == "completed")) {
                        database.syncOutboxDao().queuePatrolSession(session.copy(checkpointCount = updated.checkpointCount))
                        PatrolSyncScheduler.enqueue(database.applicationContext)
                    }
                }
            }
            database.checkpointDao().upsertCheckpoint(
                CheckpointEntity(
                    id = checkpoint.id,
                    patrolRouteId = checkpoint.patrolRouteId,
                    patrolRouteName = checkpoint.patrolRouteName,
                    sessionId = checkpoint.sessionId,
                    deviceUserId = checkpoint.deviceUserId,
                    checkpointSequence = checkpoint.checkpointSequence,
                    name = checkpoint.name,
                    source = checkpoint.source,
                    source4sqUrl = checkpoint.source4sqUrl,
                    placeId = checkpoint.placeId,
                    nfcTagId = checkpoint.nfcTagId,
                    nfcTagLabel = checkpoint.nfcTagLabel,
                    photoPath = checkpoint.photoPath,
                    checkedAtEpochMillis = checkpoint.checkedAtEpochMillis
                )
            )
            true
        }
    }

}
