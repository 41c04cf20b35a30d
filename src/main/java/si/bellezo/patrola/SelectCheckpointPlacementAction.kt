/*
 * Function object that forwards a chosen NfcPlacementType to selectCheckpointPlacement, for
 * callbacks that take a single placement.
 */
package si.bellezo.patrola

import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.ui.patrol.PatrolViewModel

internal class SelectCheckpointPlacementAction(
    private val viewModel: PatrolViewModel,
) : (NfcPlacementType) -> Unit {
    override fun invoke(placement: NfcPlacementType) {
        viewModel.selectCheckpointPlacement(placement)
    }
}
