/*
 * Converts enum columns to and from their constant names, so Room stores each of these enums as
 * text.
 */
package si.bellezo.patrola.data.local

import androidx.room.TypeConverter

class PatrolTypeConverters {
    @TypeConverter
    fun fromPatrolSessionStatus(value: PatrolSessionStatus): String = value.name

    /**
     * valueOf throws IllegalArgumentException when a stored string matches no constant, so
     * renaming a constant breaks reading older rows.
     */
    @TypeConverter
    fun toPatrolSessionStatus(value: String): PatrolSessionStatus = PatrolSessionStatus.valueOf(value)

    @TypeConverter
    fun fromPatrolAlertType(value: PatrolAlertType?): String? = value?.name

    /**
     * Unlike the other enums here, alert type is nullable, and a null value is stored as null and
     * read back as null.
     */
    @TypeConverter
    fun toPatrolAlertType(value: String?): PatrolAlertType? = value?.let { PatrolAlertType.valueOf(it) }

    @TypeConverter
    fun fromAuditActorType(value: AuditActorType): String = value.name

    @TypeConverter
    fun toAuditActorType(value: String): AuditActorType = AuditActorType.valueOf(value)

    @TypeConverter
    fun fromAppUserRole(value: AppUserRole): String = value.name

    @TypeConverter
    fun toAppUserRole(value: String): AppUserRole = AppUserRole.valueOf(value)

    @TypeConverter
    fun fromNfcPlacementType(value: NfcPlacementType): String = value.name

    @TypeConverter
    fun toNfcPlacementType(value: String): NfcPlacementType = NfcPlacementType.valueOf(value)
}
