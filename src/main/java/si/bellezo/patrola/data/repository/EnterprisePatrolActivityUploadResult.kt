/*
 * Carries an activity upload's status, five per-category counts and the raw payload text.
 */
package si.bellezo.patrola.data.repository

data class EnterprisePatrolActivityUploadResult(
    val status: String,
    val patrolRuns: Int,
    val checkpointScans: Int,
    val issueReports: Int,
    val attendanceEvents: Int,
    val reportSubmissions: Int,
    val rawPayload: String,
)
