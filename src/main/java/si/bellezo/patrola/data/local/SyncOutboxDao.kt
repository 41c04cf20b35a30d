/*
 * Reads and writes the sync_outbox queue. One NFC row, fixed at recordId 0, holds the latest
 * revision, while other rows are fetched in priority batches and deleted once acknowledged.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncOutboxDao {

    @Query("SELECT * FROM sync_outbox WHERE kind = 'nfc' AND recordId = 0")
    suspend fun pendingNfc(): SyncOutboxEntry?

    @Query(
        "SELECT * FROM sync_outbox WHERE kind != 'nfc' ORDER BY " +
            "CASE kind WHEN 'issue' THEN 0 WHEN 'session' THEN 1 ELSE 2 END, recordId LIMIT :limit",
    )
    /**
     * Skips the NFC row and returns issues first, then sessions, then other kinds, each group
     * ordered by recordId.
     */
    suspend fun pending(limit: Int = 30): List<SyncOutboxEntry>

    @Query("SELECT COUNT(*) FROM sync_outbox")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM sync_outbox")
    fun observeCount(): Flow<Int>

    /**
     * Replacing on the kind/recordId key keeps a single NFC row, so a newer revision overwrites
     * the older one.
     */
    @Query("INSERT OR REPLACE INTO sync_outbox(kind, recordId, revision) VALUES ('nfc', 0, :revision)")
    suspend fun queueNfc(revision: String)

    /**
     * Deletes only while the revision still matches, so an entry whose revision changed after it
     * was read stays queued.
     */
    @Query("DELETE FROM sync_outbox WHERE kind = :kind AND recordId = :id AND revision = :revision")
    suspend fun acknowledge(kind: String, id: Long, revision: String)
}
