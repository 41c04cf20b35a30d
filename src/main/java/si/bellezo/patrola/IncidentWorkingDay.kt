/*
 * Holds one weekday's mode plus start and end minutes since midnight.
 */
package si.bellezo.patrola

internal data class IncidentWorkingDay(val mode: String, val start: Int = 0, val end: Int = 0)
