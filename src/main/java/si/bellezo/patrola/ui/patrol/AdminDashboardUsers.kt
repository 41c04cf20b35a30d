/*
 * Turns a stream of admin dashboards into a stream of user lists, emitting one list per dashboard.
 */
package si.bellezo.patrola.ui.patrol

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.repository.AdminDashboard

internal fun Flow<AdminDashboard>.mapAdminDashboardToUsers(): Flow<List<UserUiModel>> = object : Flow<List<UserUiModel>> {
    override suspend fun collect(collector: FlowCollector<List<UserUiModel>>) {
        // Each collect starts its own collection of the source flow.
        this@mapAdminDashboardToUsers.collect(UserUiModelsCollector(collector))
    }
}
