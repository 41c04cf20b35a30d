/*
 * Six-argument function object that forwards the checkpoint form fields to
 * PatrolViewModel.updateCheckpointForm in the same order.
 */
package si.bellezo.patrola

import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.ui.patrol.PatrolViewModel

internal class UpdateCheckpointFormAction(
    private val viewModel: PatrolViewModel,
) : (String, String, String, NfcPlacementType, String, String) -> Unit {
    /**
     * Five of the parameters are Strings, so swapped arguments still compile and the caller's
     * order must match this one.
     */
    override fun invoke(
        tagUid: String,
        name: String,
        location: String,
        placement: NfcPlacementType,
        floorNumber: String,
        description: String,
    ) {
        viewModel.updateCheckpointForm(tagUid, name, location, placement, floorNumber, description)
    }
}
