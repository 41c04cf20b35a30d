/*
 * One queued sync item; kind plus recordId is unique, and revision tags its version.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity

@Entity(tableName = "sync_outbox", primaryKeys = ["kind", "recordId"])
data class SyncOutboxEntry(
    val kind: String,
    val recordId: Long,
    val revision: String,
)
