/*
 * One audit_logs row recording which kind of actor, optionally identified by a reference,
 * performed an action on an entity type, with an optional entity id and optional details.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "audit_logs")
data class AuditLogEntity(
    @PrimaryKey(autoGenerate = true) val auditLogId: Long = 0L,
    val actorType: AuditActorType,
    val actorReference: String? = null,
    val action: String,
    val entityType: String,
    val entityId: String? = null,
    val details: String? = null,
    val createdAtEpochMillis: Long
)
