/*
 * Immutable value pairing a checkpoint's details and required order with an optional scan time in
 * epoch milliseconds and an order-match flag.
 */
package si.bellezo.patrola.data.repository

data class ReportCheckpointStatus(
    val checkpointId: Long,
    val name: String,
    val locationLabel: String,
    val description: String?,
    val requiredOrder: Int,
    val mandatory: Boolean,
    val scannedAtEpochMillis: Long?,
    val matchedExpectedOrder: Boolean,
)
