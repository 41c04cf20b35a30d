/*
 * Returns a copy of the dashboard holding the given GPS sample; passing null clears any earlier
 * sample.
 */
package si.bellezo.patrola.data.repository

internal class ObserveDashboardWithGps {
    suspend operator fun invoke(
        dashboard: PatrolDashboard,
        latestGpsSample: GpsLocationSample?,
    ): PatrolDashboard {
        return dashboard.copy(
            latestGpsSample = latestGpsSample,
        )
    }
}
