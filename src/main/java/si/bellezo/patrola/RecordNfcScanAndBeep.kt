/*
 * Records one scan of a fixed tag UID with a freshly captured GPS sample, which may be null, then
 * plays a tone if beeps are enabled.
 */
package si.bellezo.patrola

import si.bellezo.patrola.ui.patrol.PatrolViewModel

internal class RecordNfcScanAndBeep(
    private val viewModel: PatrolViewModel,
    private val tagUid: String,
    private val activity: MainActivity,
) {
    suspend fun run() {
        val sample = activity.capturePatrolNfcGpsSample()
        val requiresWarningTone = viewModel.recordNfcScan(tagUid, sample)
        if (viewModel.uiState.value.nfcScanBeepEnabled) {
            // When recordNfcScan returns true, the warning tone plays instead of the normal scan
            // tone.
            if (requiresWarningTone) activity.playNfcWarningTone() else activity.playNfcScanTone()
        }
    }
}
