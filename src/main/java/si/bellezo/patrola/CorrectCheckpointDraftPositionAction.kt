/*
 * Two-argument function object that forwards a latitude and a longitude, in that order, to
 * correctCheckpointDraftPosition.
 */
package si.bellezo.patrola

import si.bellezo.patrola.ui.patrol.PatrolViewModel

private class CorrectCheckpointDraftPositionAction(
    private val viewModel: PatrolViewModel,
) : (Double, Double) -> Unit {
    override fun invoke(latitude: Double, longitude: Double) {
        viewModel.correctCheckpointDraftPosition(latitude, longitude)
    }
}
