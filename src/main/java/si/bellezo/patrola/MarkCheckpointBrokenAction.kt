/*
 * Function object that passes a checkpoint id and a broken flag, true or false, unchanged to
 * markCheckpointBroken.
 */
package si.bellezo.patrola

import si.bellezo.patrola.ui.patrol.PatrolViewModel

internal class MarkCheckpointBrokenAction(
    private val viewModel: PatrolViewModel,
) : (Long, Boolean) -> Unit {
    override fun invoke(checkpointId: Long, broken: Boolean) {
        viewModel.markCheckpointBroken(checkpointId, broken)
    }
}
