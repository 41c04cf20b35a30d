/*
 * Room DAO for nfc_scans: it stores scans and reads them per session, oldest first, either once,
 * as a count, or as a live Flow.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NfcScanDao {
    /**
     * REPLACE overwrites any existing row with the same primary key instead of failing; the
     * returned Long is that row's id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertScan(scan: NfcScanEntity): Long

    @Query("SELECT * FROM nfc_scans WHERE sessionId = :sessionId ORDER BY timestampEpochMillis ASC")
    fun observeScansForSession(sessionId: Long): Flow<List<NfcScanEntity>>

    @Query("SELECT * FROM nfc_scans WHERE sessionId = :sessionId ORDER BY timestampEpochMillis ASC")
    suspend fun getScansForSession(sessionId: Long): List<NfcScanEntity>

    @Query("SELECT COUNT(*) FROM nfc_scans WHERE sessionId = :sessionId")
    suspend fun getScanCountForSession(sessionId: Long): Int

    @Query("SELECT * FROM nfc_scans ORDER BY timestampEpochMillis DESC")
    fun observeAllScans(): Flow<List<NfcScanEntity>>
}
