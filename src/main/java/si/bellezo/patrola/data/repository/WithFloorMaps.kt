/*
 * Returns copy with floorMaps replaced by the given list, not merged.
 */
package si.bellezo.patrola.data.repository

internal fun AdminDashboard.withFloorMaps(floorMaps: List<si.bellezo.patrola.data.local.FloorMapEntity>): AdminDashboard {
    return copy(floorMaps = floorMaps)
}
