/*
 * Holds a checkpoint's id and name, with latitude and longitude that may be null.
 */
package si.bellezo.patrola.ui.patrol

data class IncidentCheckpointCandidate(
    val id: Long,
    val name: String,
    val latitude: Double?,
    val longitude: Double?,
    val floorNumber: String = ""
)
