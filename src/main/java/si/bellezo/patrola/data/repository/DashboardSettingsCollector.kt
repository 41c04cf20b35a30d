package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.FlowCollector

import si.bellezo.patrola.data.local.AppSettingsEntity

// Falls back to the default settings when none are stored yet.
internal class DashboardSettingsCollector(
    private val downstream: FlowCollector<AppSettingsEntity>
) : FlowCollector<AppSettingsEntity?> {
    override suspend fun emit(value: AppSettingsEntity?) {
        // A null upstream value is replaced by defaultAppSettings(), so downstream never receives
        // null.
        downstream.emit(value ?: defaultAppSettings())
    }
}
