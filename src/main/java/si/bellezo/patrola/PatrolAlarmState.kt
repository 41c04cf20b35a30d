/*
 * Immutable value that pairs a minutes-until count with a string key.
 */
package si.bellezo.patrola

internal data class PatrolAlarmState(
    val minutesUntil: Int,
    val key: String,
)
