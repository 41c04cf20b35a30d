/*
 * Function object that takes a checkpoint id and forwards it to PatrolViewModel.deleteCheckpoint.
 */
package si.bellezo.patrola

import si.bellezo.patrola.ui.patrol.PatrolViewModel

internal class DeleteCheckpointAction(
    private val viewModel: PatrolViewModel,
) : (Long) -> Unit {
    override fun invoke(checkpointId: Long) {
        viewModel.deleteCheckpoint(checkpointId)
    }
}
