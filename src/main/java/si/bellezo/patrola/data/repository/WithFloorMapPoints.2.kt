package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.FloorMapPointEntity

/**
 * Replaces the point list as given, with no filtering or reordering.
 */
internal fun PatrolDashboard.withFloorMapPoints(floorMapPoints: List<FloorMapPointEntity>): PatrolDashboard =
    copy(floorMapPoints = floorMapPoints)
