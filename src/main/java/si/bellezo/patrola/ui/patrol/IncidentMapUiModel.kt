/*
 * Holds one incident's id, title, urgency, creation label and always-present coordinates.
 */
package si.bellezo.patrola.ui.patrol

data class IncidentMapUiModel(
    val id: Long,
    val title: String,
    val urgency: String,
    val latitude: Double,
    val longitude: Double,
    val createdAtLabel: String
)
