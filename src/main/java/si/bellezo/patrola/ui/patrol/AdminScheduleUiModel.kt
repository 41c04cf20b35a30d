/*
 * Carries one patrol schedule as an immutable value, keeping the raw schedule kind beside
 * preformatted group, start, duration and window labels.
 */
package si.bellezo.patrola.ui.patrol

import si.bellezo.patrola.data.repository.PatrolScheduleKind

data class AdminScheduleUiModel(
    val id: Long,
    val name: String,
    val group: PatrolScheduleKind,
    val groupLabel: String,
    val startLabel: String,
    val durationLabel: String,
    val windowLabel: String
)
