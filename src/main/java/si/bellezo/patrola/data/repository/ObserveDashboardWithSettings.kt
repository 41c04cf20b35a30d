/*
 * Returns a copy of the dashboard with the given non-null settings in place of the ones it held.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppSettingsEntity

internal class ObserveDashboardWithSettings {
    suspend operator fun invoke(
        dashboard: PatrolDashboard,
        settings: AppSettingsEntity,
    ): PatrolDashboard {
        return dashboard.copy(
            settings = settings,
        )
    }
}
