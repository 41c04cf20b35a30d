/*
 * Function object that forwards a CheckpointWizardStep to setCheckpointWizardStep, for use
 * wherever a one-argument step callback is expected.
 */
package si.bellezo.patrola

import si.bellezo.patrola.ui.patrol.CheckpointWizardStep
import si.bellezo.patrola.ui.patrol.PatrolViewModel

internal class SetCheckpointWizardStepAction(
    private val viewModel: PatrolViewModel,
) : (CheckpointWizardStep) -> Unit {
    override fun invoke(step: CheckpointWizardStep) {
        viewModel.setCheckpointWizardStep(step)
    }
}
