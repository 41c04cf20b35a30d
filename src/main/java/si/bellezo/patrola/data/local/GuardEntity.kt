/*
 * Defines the row stored in the guards table; the guardId default of 0 asks Room to generate the
 * key on insert.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "guards")
data class GuardEntity(
    @PrimaryKey(autoGenerate = true)
    val guardId: Long = 0,
    val name: String,
    val employeeCode: String,
    val isActive: Boolean = true,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long
)
