/*
 * Function object that forwards a checkpoint id and a target index to moveCheckpointToIndex, with
 * no range check here.
 */
package si.bellezo.patrola

import si.bellezo.patrola.ui.patrol.PatrolViewModel

internal class MoveCheckpointToIndexAction(
    private val viewModel: PatrolViewModel,
) : (Long, Int) -> Unit {
    override fun invoke(checkpointId: Long, targetIndex: Int) {
        viewModel.moveCheckpointToIndex(checkpointId, targetIndex)
    }
}
