/*
 * Wraps a nullable settings flow so collectors always receive settings, each null replaced by
 * defaultAppSettings() through DashboardSettingsCollector.
 */
package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import si.bellezo.patrola.data.local.AppSettingsEntity

internal class DashboardSettingsFlow(
    private val upstream: Flow<AppSettingsEntity?>
) : Flow<AppSettingsEntity> {
    override suspend fun collect(collector: FlowCollector<AppSettingsEntity>) {
        upstream.collect(DashboardSettingsCollector(collector))
    }
}
