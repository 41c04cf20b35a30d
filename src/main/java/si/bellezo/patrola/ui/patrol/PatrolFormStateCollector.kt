/*
 * Merges each admin dashboard emission into the view model's admin form state by applying its
 * persisted settings to the current form.
 */
package si.bellezo.patrola.ui.patrol

import kotlinx.coroutines.flow.FlowCollector

import si.bellezo.patrola.data.repository.AdminDashboard

internal class PatrolFormStateCollector(
    private val viewModel: PatrolViewModel,
) : FlowCollector<AdminDashboard> {
    override suspend fun emit(value: AdminDashboard) {
        val current = viewModel.adminFormState.value
        // The form is only refreshed before advanced settings load, when the app mode changes, or
        // always in Enterprise mode; otherwise the current form is left untouched.
        if (!current.advancedSettingsLoaded || current.appMode != value.settings.appMode || value.settings.appMode == "Enterprise") {
            viewModel.adminFormState.value = with(viewModel) { current.withPersistedSettings(value) }
        }
    }
}
