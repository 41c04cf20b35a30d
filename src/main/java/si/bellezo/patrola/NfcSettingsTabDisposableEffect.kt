/*
 * When disposed, runs the checkpoint GPS cancel callback and then resets the checkpoint wizard
 * step to DETAILS, in that order.
 */
package si.bellezo.patrola

import androidx.compose.runtime.DisposableEffectResult
import si.bellezo.patrola.ui.patrol.CheckpointWizardStep

class NfcSettingsTabDisposableEffect(
    private val onCancelCheckpointGps: () -> Unit,
    private val onCheckpointWizardStepChange: (CheckpointWizardStep) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onCancelCheckpointGps()
        onCheckpointWizardStepChange(CheckpointWizardStep.DETAILS)
    }
}
