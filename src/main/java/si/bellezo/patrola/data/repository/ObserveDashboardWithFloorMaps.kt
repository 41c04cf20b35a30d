/*
 * Returns a copy of the dashboard whose floor-map list is replaced by the given one, with every
 * other field kept.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.FloorMapEntity

internal class ObserveDashboardWithFloorMaps {
    suspend operator fun invoke(
        dashboard: PatrolDashboard,
        floorMaps: List<FloorMapEntity>,
    ): PatrolDashboard {
        return dashboard.copy(
            floorMaps = floorMaps,
        )
    }
}
