/*
 * No-argument function object that calls PatrolViewModel.requestCheckpointNfcScan each time it is
 * invoked.
 */
package si.bellezo.patrola

import si.bellezo.patrola.ui.patrol.PatrolViewModel

internal class RequestCheckpointNfcScanAction(
    private val viewModel: PatrolViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestCheckpointNfcScan()
    }
}
