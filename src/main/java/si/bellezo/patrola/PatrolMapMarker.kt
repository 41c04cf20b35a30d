/*
 * Immutable value object for one map marker: text, coordinates and optional display details, where
 * every field besides label, title and position has a default.
 */
package si.bellezo.patrola

data class PatrolMapMarker(
    val label: String,
    val floorLabel: String? = null,
    val title: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float? = null,
    val showAccuracyCircle: Boolean = false,
    val isIndoor: Boolean = false,
    val isDevice: Boolean = false,
    val isBroken: Boolean = false,
    val isScanned: Boolean = false,
    val incidentUrgency: String? = null,
)
