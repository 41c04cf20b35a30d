/*
 * Room queries for issue reports: an insert that returns the new row id, lookups by session or by
 * ids, and an observable list of all reports.
 */
package si.bellezo.patrola.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface IssueReportDao {

    @Insert
    suspend fun insertIssueReport(report: IssueReportEntity): Long

    /**
     * Results run oldest first, unlike the all-reports and by-id queries, which put the newest
     * first.
     */
    @Query("SELECT * FROM issue_reports WHERE sessionId = :sessionId ORDER BY timestamp ASC")
    suspend fun getIssueReportsForSession(sessionId: Long): List<IssueReportEntity>

    @Query("SELECT * FROM issue_reports ORDER BY timestamp DESC")
    fun observeAllIssueReports(): Flow<List<IssueReportEntity>>

    @Query("SELECT * FROM issue_reports WHERE id IN (:ids) ORDER BY timestamp DESC")
    suspend fun getReportsByIds(ids: List<Long>): List<IssueReportEntity>
}
