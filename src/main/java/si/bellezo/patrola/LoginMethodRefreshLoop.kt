package si.bellezo.patrola

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay
import si.bellezo.patrola.ui.patrol.PatrolViewModel

internal class LoginMethodRefreshLoop(
    private val activity: MainActivity,
    private val viewModel: PatrolViewModel,
) {
    // Checks for a changed login method every 15 seconds while the activity is resumed.
    suspend fun run() {
        // Never returns on its own. It stops only when the coroutine is cancelled, which delay
        // checks.
        while (true) {
            // When not resumed, the refresh is skipped but the full 15 s wait still applies.
            if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                viewModel.refreshLoginMethodChange()
            }
            delay(15_000)
        }
    }
}
