/*
 * One GPS track coordinate; the accuracy in meters may be null.
 */
package si.bellezo.patrola.ui.patrol

data class GpsTrackPointUiModel(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?
)
