/*
 * Pairs a candidate checkpoint with its distance in meters.
 */
package si.bellezo.patrola.ui.patrol

data class NfcCheckpointSuggestion(
    val checkpoint: IncidentCheckpointCandidate,
    val distanceMeters: Double
)
