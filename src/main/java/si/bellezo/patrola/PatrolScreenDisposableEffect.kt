/*
 * When the effect leaves composition, reports through the callback that front/back is unavailable.
 */
package si.bellezo.patrola

import androidx.compose.runtime.DisposableEffectResult

class PatrolScreenDisposableEffect(
    private val onFrontBackAvailabilityChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onFrontBackAvailabilityChange(false)
    }
}
