/*
 * Latitude and longitude, either of which may be null, tagged with their source.
 */
package si.bellezo.patrola

data class PatrolMapCoordinates(
    val latitude: Double?,
    val longitude: Double?,
    val source: PatrolMapCoordinateSource,
)
