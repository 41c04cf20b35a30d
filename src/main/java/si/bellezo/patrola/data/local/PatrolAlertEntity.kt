/*
 * A patrol alert row, linked to a session by id; an id of 0 lets SQLite assign one on insert.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "patrol_alerts")
data class PatrolAlertEntity(
    @PrimaryKey(autoGenerate = true)
    val patrolAlertId: Long = 0,
    val patrolSessionId: Long,
    val alertType: PatrolAlertType,
    val message: String,
    val createdAtEpochMillis: Long,
    val acknowledgedAtEpochMillis: Long? = null
)
