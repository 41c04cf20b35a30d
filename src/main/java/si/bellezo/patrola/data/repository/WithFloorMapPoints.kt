package si.bellezo.patrola.data.repository

/**
 * Replaces all floor map points; the receiver stays unchanged, so use the result.
 */
internal fun AdminDashboard.withFloorMapPoints(floorMapPoints: List<si.bellezo.patrola.data.local.FloorMapPointEntity>): AdminDashboard {
    return copy(floorMapPoints = floorMapPoints)
}
