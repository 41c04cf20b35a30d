package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppSettingsEntity

/**
 * Turns nullable settings into non-null ones, so downstream never receives null.
 */
internal class AdminSettingsCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<AppSettingsEntity>
) : kotlinx.coroutines.flow.FlowCollector<AppSettingsEntity?> {
    // Falls back to the default settings when none are stored.
    override suspend fun emit(value: AppSettingsEntity?) {
        return downstream.emit(value ?: defaultAppSettings())
    }
}
