/*
 * Room entity for the issue_reports table: each row records one reported issue with its urgency,
 * optional notes, GPS position and follow-up action, and can be tied to a patrol session, a
 * checkpoint and the reporting user.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a patrol session also deletes its reports, while deleting a checkpoint or a user only
 * nulls that column and keeps the report; each foreign-key column is indexed so parent deletes
 * need no full table scan.
 */
@Entity(
    tableName = "issue_reports",
    foreignKeys = [
        ForeignKey(entity = PatrolSessionEntity::class, parentColumns = ["patrolSessionId"], childColumns = ["patrolSessionId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = CheckpointEntity::class, parentColumns = ["checkpointId"], childColumns = ["checkpointId"], onDelete = ForeignKey.SET_NULL),
        ForeignKey(entity = AppUserEntity::class, parentColumns = ["appUserId"], childColumns = ["reportedByUserId"], onDelete = ForeignKey.SET_NULL)
    ],
    indices = [Index("patrolSessionId"), Index("checkpointId"), Index("reportedByUserId")]
)
data class IssueReportEntity(
    @PrimaryKey(autoGenerate = true)
    val issueReportId: Long = 0,
    val patrolSessionId: Long? = null,
    val checkpointId: Long? = null,
    val reportedByUserId: Long? = null,
    val reportContext: String = "OFF_PATROL",
    val issue: String,
    val urgency: String,
    val notes: String? = null,
    val gpsLatitude: Double? = null,
    val gpsLongitude: Double? = null,
    val actionToBeTaken: String? = null,
    val actionTakenConfirmed: Boolean = false,
    val incidentConfigRevision: String = "",
    val createdAtEpochMillis: Long
)
