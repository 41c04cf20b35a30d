/*
 * Adapts a downstream collector of user lists so it accepts admin dashboards, turning each
 * dashboard's users into UI models.
 */
package si.bellezo.patrola.ui.patrol

import kotlinx.coroutines.flow.FlowCollector
import si.bellezo.patrola.data.repository.AdminDashboard

internal class UserUiModelsCollector(
    private val downstream: FlowCollector<List<UserUiModel>>
) : FlowCollector<AdminDashboard> {
    override suspend fun emit(value: AdminDashboard) {
        // map keeps the users in their original order.
        downstream.emit(value.users.map { user -> user.toUserUiModel() })
    }
}
