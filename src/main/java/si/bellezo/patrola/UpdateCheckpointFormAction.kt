package si.bellezo.patrola

import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.ui.patrol.PatrolViewModel

internal class UpdateCheckpointFormAction(
    private val viewModel: PatrolViewModel,
) : (String, String, String, NfcPlacementType, String, String) -> Unit {
    override fun invoke(
        field1: String,
        field2: String,
        field3: String,
        placement: NfcPlacementType,
        field5: String,
        field6: String,
    ) {
        // Arguments are forwarded in the same positional order, so placement must stay fourth on
        // both sides.
        viewModel.updateCheckpointForm(field1, field2, field3, placement, field5, field6)
    }
}
