package si.bellezo.patrola.data.local

/**
 * This is one sync_outbox row. Revision lets acknowledge leave rows that were re-queued after
 * being read.
 */
data class SyncOutboxEntry(
    val kind: String,
    val recordId: Long,
    val revision: String,
)
