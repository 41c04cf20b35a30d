/*
 * Picks which coordinate pair to show on the patrol map, preferring a confirmed map position, then
 * phone GPS, then a derived fix, and reports which source won.
 */
package si.bellezo.patrola

fun selectPatrolMapCoordinates(
    confirmedMapLatitude: Double?,
    confirmedMapLongitude: Double?,
    confirmedAt: String?,
    phoneLatitude: Double?,
    phoneLongitude: Double?,
    derivedLatitude: Double?,
    derivedLongitude: Double?,
): PatrolMapCoordinates {
    // A confirmed position counts only when confirmedAt is non-blank and both values are finite,
    // so NaN, infinity or null in either falls through.
    if (
        confirmedAt.isNullOrBlank() ||
        confirmedMapLatitude?.isFinite() != true ||
        confirmedMapLongitude?.isFinite() != true
    ) {
        // Both coordinates must be finite, so a finite latitude with a null longitude drops to the
        // next source.
        if (phoneLatitude?.isFinite() == true && phoneLongitude?.isFinite() == true) {
            return PatrolMapCoordinates(
                phoneLatitude,
                phoneLongitude,
                PatrolMapCoordinateSource.PHONE_GPS,
            )
        }
        if (derivedLatitude?.isFinite() == true && derivedLongitude?.isFinite() == true) {
            return PatrolMapCoordinates(
                derivedLatitude,
                derivedLongitude,
                PatrolMapCoordinateSource.DERIVED_GPS,
            )
        }
        return PatrolMapCoordinates(null, null, PatrolMapCoordinateSource.NONE)
    }
    return PatrolMapCoordinates(
        confirmedMapLatitude,
        confirmedMapLongitude,
        PatrolMapCoordinateSource.CONFIRMED_MAP,
    )
}
