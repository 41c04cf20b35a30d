/*
 * Marks every outbox entry of an uploaded batch as acknowledged, one DAO call per entry, matched
 * by kind, record id and revision.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.SyncOutboxEntry

internal class UploadBatchAcknowledger(private val batch: List<SyncOutboxEntry>, private val repository: PatrolRepository) {
    suspend fun acknowledgeAll() {
        batch.forEach { repository.database.syncOutboxDao().acknowledge(it.kind, it.recordId, it.revision) }
    }
}
