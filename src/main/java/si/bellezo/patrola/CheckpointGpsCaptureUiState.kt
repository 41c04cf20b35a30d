/*
 * Immutable UI state for a GPS capture, with defaults describing an inactive capture.
 */
package si.bellezo.patrola

import si.bellezo.patrola.data.repository.GpsLocationSample

/**
 * By default the labels are placeholders and both the current and best samples are null; copy()
 * replaces single fields.
 */
data class CheckpointGpsCaptureUiState(
    val active: Boolean = false,
    val startedAtEpochMillis: Long = 0L,
    val currentAccuracyLabel: String = "Waiting for GPS...",
    val bestAccuracyLabel: String = "None",
    val currentSample: GpsLocationSample? = null,
    val bestSample: GpsLocationSample? = null,
)
