/*
 * Carries one schedule checkpoint's name, location, required order and mandatory flag, without
 * Room entity annotations.
 */
package si.bellezo.patrola.data.local

data class ReportScheduleCheckpointDetails(
    val scheduleId: Long,
    val checkpointId: Long,
    val name: String,
    val locationLabel: String,
    val description: String?,
    val requiredOrder: Int,
    val mandatory: Boolean,
)
