/*
 * Room access to audit_logs: insertLog aborts on a conflicting primary key and returns the new row
 * id, and observeAuditLogs emits every row, newest createdAtEpochMillis first.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AuditLogDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertLog(log: AuditLogEntity): Long

    @Query("SELECT * FROM audit_logs ORDER BY createdAtEpochMillis DESC")
    fun observeAuditLogs(): Flow<List<AuditLogEntity>>
}
