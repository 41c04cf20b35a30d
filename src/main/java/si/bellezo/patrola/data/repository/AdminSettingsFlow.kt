/*
 * Wraps a flow of nullable settings so that its collectors always receive a settings value:
 * AdminSettingsCollector swaps in defaultAppSettings() for each null emission.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppSettingsEntity

internal class AdminSettingsFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<AppSettingsEntity?>
) : kotlinx.coroutines.flow.Flow<AppSettingsEntity> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<AppSettingsEntity>) {
        upstream.collect(AdminSettingsCollector(collector))
    }
}
