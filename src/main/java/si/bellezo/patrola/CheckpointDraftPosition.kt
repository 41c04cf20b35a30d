/*
 * Supplies a callback that takes two Doubles; without a provider, it is a no-op lambda.
 */
package si.bellezo.patrola

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalCheckpointDraftPosition = staticCompositionLocalOf<(Double, Double) -> Unit> {
    { _, _ -> }
}
