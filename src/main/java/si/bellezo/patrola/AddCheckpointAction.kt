/*
 * Adapts PatrolViewModel.addCheckpoint into a no-argument function value for passing as a
 * callback.
 */
package si.bellezo.patrola

import si.bellezo.patrola.ui.patrol.PatrolViewModel

internal class AddCheckpointAction(
    private val viewModel: PatrolViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.addCheckpoint()
    }
}
