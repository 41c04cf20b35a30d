/*
 * Attaches floor-map points to either dashboard type through copy.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.FloorMapPointEntity

internal fun AdminDashboard.withFloorMapPoints(floorMapPoints: List<si.bellezo.patrola.data.local.FloorMapPointEntity>): AdminDashboard {
    return copy(floorMapPoints = floorMapPoints)
}

/**
 * Applies the same replacement to PatrolDashboard: the given list is set whole, not merged with
 * existing points.
 */
internal fun PatrolDashboard.withFloorMapPoints(floorMapPoints: List<FloorMapPointEntity>): PatrolDashboard =
    copy(floorMapPoints = floorMapPoints)
