/*
 * Room entity for login_logs: one row per login, holding user, phone, mode and site details as
 * plain text, with logout time and duration null until the login is closed.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting the user nulls appUserId but keeps the row, whose copied userName and userCompany text
 * remain.
 */
@Entity(
    tableName = "login_logs",
    foreignKeys = [
        ForeignKey(
            entity = AppUserEntity::class,
            parentColumns = ["appUserId"],
            childColumns = ["appUserId"],
            onDelete = ForeignKey.SET_NULL
        )
    ],
    indices = [Index("appUserId"), Index("phoneId")]
)
data class LoginLogEntity(
    @PrimaryKey(autoGenerate = true)
    val loginLogId: Long = 0,
    val appUserId: Long? = null,
    val userName: String,
    val userCompany: String,
    val personType: String? = null,
    val phoneId: String,
    val phoneName: String,
    val appMode: String,
    val siteName: String? = null,
    val siteAddress: String? = null,
    val loginMethod: String,
    val loginAtEpochMillis: Long,
    val logoutAtEpochMillis: Long? = null,
    val durationMillis: Long? = null,
    val synced: Boolean = false
)
