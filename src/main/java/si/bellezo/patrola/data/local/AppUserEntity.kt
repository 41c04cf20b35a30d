/*
 * Room row for an app user in the RoomTables.USERS table; appUserId left at 0 is assigned by the
 * database on insert, and new users default to role USER and isActive true.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = RoomTables.USERS)
data class AppUserEntity(
    val serverUserId: String? = null,
    @PrimaryKey(autoGenerate = true) val appUserId: Long = 0L,
    val firstName: String,
    val lastName: String? = null,
    val company: String,
    val personType: String? = null,
    val nfcTagUid: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val passwordHash: String? = null,
    val role: AppUserRole = AppUserRole.USER,
    val isActive: Boolean = true,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long
)
